// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotations that mark what a proxy or module shows to JavaScript. */
public @interface Kroll {
	@Retention(RetentionPolicy.RUNTIME)
	@interface module {
		String name() default "";

		String id() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface proxy {
		Class<?> creatableInModule() default Object.class;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface method {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface getProperty {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface setProperty {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface onAppCreate {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface argument {
		boolean optional() default false;
	}
}
