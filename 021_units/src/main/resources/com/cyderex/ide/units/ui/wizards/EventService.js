/*
 * Service of the ${name} event: the generated application calls fire when the event occurs.
 */
var ${name}EventService = {
	fire : function(event, context) {
		return event;
	}
};
