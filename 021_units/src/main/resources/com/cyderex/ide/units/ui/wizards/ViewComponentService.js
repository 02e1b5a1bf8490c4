/*
 * Service of the ${name} component (ViewComponent scope): the generated application calls execute with
 * the component's input and context, and uses what it returns as the component's output.
 */
var ${name}Service = {
	execute : function(input, context) {
		return input;
	}
};
