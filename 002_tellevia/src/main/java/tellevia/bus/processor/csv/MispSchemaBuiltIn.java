/*
 * Holds, as process-wide static state, the comma separated names of the built-in element and
 * attribute data types, and answers whether a name belongs to either list. Each list is kept
 * twice: as the raw string, which the is-methods search, and as a split array, which the array
 * getters return. The setters replace the string and rebuild the array at once, while the array
 * getters build the array lazily on first use. Both views therefore stay in step as long as the
 * string is changed only through the setters.
 */
package tellevia.bus.processor.csv;

public class MispSchemaBuiltIn {

	/**
	 * Public copies of the same lists the private fields start with.
	 */
	public final static String dftBuiltinElementType = "anySimpleType,anyURI,base64Binary,boolean,byte,date,dateTime,decimal,double,duration,ENTITIES,ENTITY,float,gDay,geometryPropertyType,gMonth,gMonthDay,gYear,gYearMonth,hexBinary,ID,IDREF,IDREFS,int,integer,language,long,Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,positiveInteger,QName,short,string,timedate,TimePositionType,token,unsignedByte,unsignedInt,unsignedLong,unsignedShort";
	public final static String dftBuiltinAttributeType = "anySimpleType,anyURI,base64Binary,boolean,byte,date,dateTime,decimal,double,duration,ENTITIES,ENTITY,float,gDay,gMonth,gMonthDay,gYear,gYearMonth,hexBinary,ID,IDREF,IDREFS,int,integer,language,long,Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,positiveInteger,QName,short,string,timedate,token,unsignedByte,unsignedInt,unsignedLong,unsignedShort";

	private static String builtinElementType = "anySimpleType,anyURI,base64Binary,boolean,byte,date,dateTime,decimal,double,duration,ENTITIES,ENTITY,float,gDay,geometryPropertyType,gMonth,gMonthDay,gYear,gYearMonth,hexBinary,ID,IDREF,IDREFS,int,integer,language,long,Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,positiveInteger,QName,short,string,timedate,TimePositionType,token,unsignedByte,unsignedInt,unsignedLong,unsignedShort";
	private static String builtinAttributeType = "anySimpleType,anyURI,base64Binary,boolean,byte,date,dateTime,decimal,double,duration,ENTITIES,ENTITY,float,gDay,gMonth,gMonthDay,gYear,gYearMonth,hexBinary,ID,IDREF,IDREFS,int,integer,language,long,Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,positiveInteger,QName,short,string,timedate,token,unsignedByte,unsignedInt,unsignedLong,unsignedShort";
	
	/**
	 * Null until the first array getter call or setter call, which fills them by splitting the
	 * strings above.
	 */
	private static String[] builtinElementTypes = null;
	private static String[] builtinAttributeTypes = null;
	
	/**
	 * Wrapping both the list and the name in commas matches whole entries only: "int" finds
	 * ",int," and is true, while "integ" finds nothing and is false. Matching is case sensitive.
	 */
	public static boolean isBuiltinElementType(String s) {
		return("," + builtinElementType + ",").indexOf("," + s + ",") >= 0; 
	}
	public static boolean isBuiltinAttributeType(String s) {
		return("," + builtinAttributeType + ",").indexOf("," + s + ",") >= 0;
	}

	public static String getBuiltinElementType() {
		return builtinElementType;
	}
	public static void setBuiltinElementType(String builtinElementType) {
		MispSchemaBuiltIn.builtinElementType = builtinElementType;
		makeBuiltinElementTypes();
	}
	/**
	 * Returns the shared array itself, so a caller that changes an entry changes it for every
	 * later caller until a setter rebuilds it.
	 */
	public static String[] getBuiltinElementTypes() {
		if(builtinElementTypes == null) {
			makeBuiltinElementTypes();
		}
		return builtinElementTypes;
	}
	private static void makeBuiltinElementTypes() {
		// split drops trailing empty entries, so a list ending in a comma gives no blank type name
		// at the end.
		builtinElementTypes = builtinElementType.split(",");
		if(builtinElementTypes == null) builtinElementTypes = new String[0];
	}
	
	public static String getBuiltinAttributeType() {
		return builtinAttributeType;
	}
	public static void setBuiltinAttributeType(String builtinAttributeType) {
		MispSchemaBuiltIn.builtinAttributeType = builtinAttributeType;
		makeBuiltinAttributeTypes();
	}
	/**
	 * Same lazy build as for elements, based on the attribute list.
	 */
	public static String[] getBuiltinAttributeTypes() {
		if(builtinAttributeTypes == null) {
			makeBuiltinAttributeTypes();
		}
		return builtinAttributeTypes;
	}
	private static void makeBuiltinAttributeTypes() {
		builtinAttributeTypes = builtinAttributeType.split(",");
		if(builtinAttributeTypes == null) builtinAttributeTypes = new String[0];
	}

}
