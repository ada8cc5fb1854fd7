exports.id = 'com.telmera.workplan.webview';
