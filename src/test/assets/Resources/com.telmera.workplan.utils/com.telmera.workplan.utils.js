exports.id = 'com.telmera.workplan.utils';
