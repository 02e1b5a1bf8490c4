/*
 * Service of the ${name} validation rule (single property): validate returns true when the value
 * is valid.
 */
var ${name}ValidationRuleService = {
	validate : function(value, context) {
		return true;
	}
};
