exports.id = 'com.cyvemex.workplan.sensors';
