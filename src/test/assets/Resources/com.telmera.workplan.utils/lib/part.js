exports.part = 'lib';
