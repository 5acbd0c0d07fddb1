/**
 * Declares an empty public class in the default package.
 */
public class dummy 
{
	
}
