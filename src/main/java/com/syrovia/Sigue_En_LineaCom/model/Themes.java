package com.syrovia.Sigue_En_LineaCom.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Locale;

public class Themes {

	/**
	 * Each enum names its fallback constant here for parseEnum. The name must match a constant
	 * exactly, since it is not upper-cased.
	 */
	@DefaultValue("LIST1")
	public enum ListTheme {LIST1, LIST2, LIST3, LIST4, LIST5}
	@DefaultValue("IMAGE1")
	public enum ImageTheme {IMAGE1, IMAGE2, IMAGE3, IMAGE4}
	@DefaultValue("CONTACT1")
	public enum ContactTheme {CONTACT1, CONTACT2}
	@DefaultValue("AUDIO1")
	public enum AudioTheme { AUDIO1, AUDIO2, AUDIO3, }
	
	
	/**
	 * Parse a string into one of the target enum constants.
	 * Tries {@link Enum#valueOf} and if the enum constant doesn't exist,
	 * looks for a {@link DefaultValue} annotation and tries again with that.
	 * @param <T> the enum type
	 * @param en the enum class instance
	 * @param value value to check
	 * @return parsed enum if any
	 */
	public static <T extends Enum<T>> T parseEnum(Class<T> en, String value) {
	  try {
	    // Locale.ENGLISH keeps "list1" mapping to LIST1 on any device locale. A null value throws
	    // here and falls through to the default.
	    return Enum.valueOf(en, value.toUpperCase(Locale.ENGLISH));
	  } catch (Exception e) {
	    DefaultValue def = en.getAnnotation(DefaultValue.class);
	    if (def != null) {
	      try {
	        return Enum.valueOf(en, def.value());
	      } catch (Exception e1) {
	    	  e1.printStackTrace();
	    	  // returns null
	      }
	    }
	  }
	  // Reached only when the enum has no DefaultValue or its name is not a constant.
	  return null;
	}
	
	/**
	 * RUNTIME retention lets getAnnotation see it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	private @interface DefaultValue {
	  String value();
	}

}
