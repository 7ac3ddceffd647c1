/*
 * Holds the enum constants: the run reason passed to startContext, and the context types whose
 * lower-case names key ContextData.
 */
package velverix.util.constants;

public class EnumConstants
{
	public static class VelverixHARRunReasonEnum
	{
		public enum VelverixHARRunReasonTypeString { RULEBASED }
	}

	public static class VotingEnum
	{
		public enum VotingTypeString { GENDER, HEIGHT, WEIGHT, ACTIVITY, LOCATION, TIME }
	}
}
