package com.cyderex.ide.deploy.ui.launching.tabs;

/**
 * An interface that marks objects that can be observed for value changes.
 * 
 */
interface IValueChangeObserver
{
	/**
	 * Adds an object to the collection of listeners who will be notified when
	 * the value of this observer changes.
	 * 
	 * @param valueChangeListener the value change listener
	 */
	public void addValueChangeListener(IValueChangeListener valueChangeListener);

	/**
	 * Counterpart of addValueChangeListener.
	 */
	public void removeValueChangeListener(IValueChangeListener valueChangeListener);

	/**
	 * A listener that will be notified when an observer registers a value
	 * change.
	 * 
	 */
	public interface IValueChangeListener
	{
		/**
		 * Invoked when an observer changes the value it stores.
		 */
		public void valueChanged(ValueChangeEvent event);
	}

	/**
	 * Describes a change from an old value to a new value.
	 * 
	 */
	public final class ValueChangeEvent
	{
		/**
		 * The time when this object was created.
		 */
		public final long time;
		/**
		 * Either value may be null. It then prints as "null" in toString.
		 */
		public final String oldValue;
		public final String newValue;

		/**
		 * Cached toString text, built on first use.
		 */
		private String asString;

		public ValueChangeEvent(String oldValue, String newValue)
		{
			super();
			// Milliseconds since the epoch, taken when the event is built.
			time = System.currentTimeMillis();
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		/**
		 * Computes the toString for this object.
		 */
		private String computeAsString()
		{
			// For example, "ValueChangeEvent {time=1000 oldValue=a newValue=b}".
			return getClass().getSimpleName() + " {time=" + time + " oldValue="
				+ oldValue + " newValue=" + newValue + "}";
		}

		@Override
		public String toString()
		{
			if (asString == null)
			{
				asString = computeAsString();
			}
			if (asString == null)
			{
				asString = super.toString();
			}
			return asString;
		}
	}
}
