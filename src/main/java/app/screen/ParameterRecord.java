/*
 * Plain data holder of three shorts, an int and a long, with no behaviour.
 */
package app.screen;

public class ParameterRecord 
{
	public short firstShort;
	public short secondShort;
	public short thirdShort;
	public int intValue;
	public long longValue;
}
