/*
 * Service of the ${name} validation rule (object): validate returns true when the object is
 * valid.
 */
var ${name}ValidationRuleService = {
	validate : function(object, context) {
		return true;
	}
};
