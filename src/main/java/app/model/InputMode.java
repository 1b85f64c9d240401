/*
 * Two input modes, each carrying a type string equal to its constant name, which getType returns.
 */
package app.model;

public enum InputMode
{
	TEXT("TEXT"),
	VOICE("VOICE");
	
	private final String inputType;

    private InputMode (String inputType)
    {
        this.inputType = inputType;
    }
	
	public String getType()
	{
		return this.inputType;
	}
}
