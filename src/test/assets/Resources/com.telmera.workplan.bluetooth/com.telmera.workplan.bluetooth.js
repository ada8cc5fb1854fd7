exports.id = 'com.telmera.workplan.bluetooth';
