package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    private attr(){}
    public static final int fastScrollEnabled = 0x7f0401ac;
    public static final int fastScrollHorizontalThumbDrawable = 0x7f0401ad;
    public static final int fastScrollHorizontalTrackDrawable = 0x7f0401ae;
    public static final int fastScrollVerticalThumbDrawable = 0x7f0401af;
    public static final int fastScrollVerticalTrackDrawable = 0x7f0401b0;
    public static final int layoutManager = 0x7f040244;
    public static final int reverseLayout = 0x7f040361;
    public static final int recyclerViewStyle = 0x7f04035c;
    public static final int spanCount = 0x7f040395;
    public static final int stackFromEnd = 0x7f0403a0;
  }

  public static final class dimen {
    private dimen() {}
    public static final int fastscroll_default_thickness = 0x7f070092;
    public static final int fastscroll_margin = 0x7f070093;
    public static final int fastscroll_minimum_range = 0x7f070094;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f07009d;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f07009e;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f07009f;
  }

  public static final class id {

    private id() {}
    public static final int item_touch_helper_previous_elevation = 0x7f090111;

  }

  public static final class styleable {
    private styleable() {}
    public static final int RecyclerView_android_orientation                     = 0x0;
    public static final int RecyclerView_android_clipToPadding                   = 0x1;
    public static final int RecyclerView_android_descendantFocusability          = 0x2;
    public static final int RecyclerView_fastScrollEnabled                       = 0x3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable       = 0x4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable       = 0x5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable         = 0x6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable         = 0x7;
    public static final int RecyclerView_layoutManager                           = 0x8;
    public static final int RecyclerView_reverseLayout                           = 0x9;
    public static final int RecyclerView_spanCount                               = 0xa;
    public static final int RecyclerView_stackFromEnd                            = 0xb;

    public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f0401ac, 0x7f0401ad,
            0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f040244, 0x7f040361,
            0x7f040395, 0x7f0403a0
    };
  }
}
