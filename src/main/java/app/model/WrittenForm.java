/*
 * One-method contract for values that give a written string form, implemented here by
 * AirportIdent, TimeOfDay and Variable.
 */
package app.model;

public interface WrittenForm
{
	String getWritten();
}
