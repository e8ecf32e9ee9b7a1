/*
 * Utility routines for the schema model in MispSchema. The copy methods fill a target schema,
 * complex type or CSV definition by creating a fresh member of the matching kind for each source
 * item and then copying the source into it. Other methods compare or validate lists of schema
 * parts. Walks start at the complex type named by the feature element and recurse into child
 * complex types found by name, either writing one text row per leaf or collecting MispSchemaXpath
 * entries chosen by a mode constant. The rest splits a quoted CSV line into cells, and builds or
 * splits tag-tree strings made of uri<name steps joined by '>'.
 */
package tellevia.bus.processor.csv;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchema.MispSchemaImport;
import tellevia.bus.processor.csv.MispSchema.MispSchemaNamespace;

public class MispSchemaUtil {
	/**
	 * Runs in two passes per item: the first creates an empty member of the same kind in the
	 * target schema, and the second copies the source into it. Items of any other class get no
	 * member and are skipped. The list is read in order, so the new members are added in source
	 * order.
	 */
	public static void copyMispSchemaList(MispSchema schema, List srcLst) {
		Object src;
		Object ret;

		for (int cnt = 0; cnt < srcLst.size(); cnt++) {
			src = srcLst.get(cnt);
			ret = null;

			if (src instanceof MispSchemaComplexType) {
				MispSchemaComplexType ct;
				ct = (MispSchemaComplexType)src;
				// An internal type is added with no import. An external type is paired with the
				// import the target holds at the same index as the source type's import.
				if (ct.getKind() == MispSchema.KIND_INTERNAL) {
					ret = schema.addComplexType(null);
				} else {
					ret = schema.addComplexType(schema.getImport(ct.getIm().getIndex()));
				}
			} else if (src instanceof MispSchemaImport) {
				/* Import */
				ret = schema.addImport();
			} else if (src instanceof MispSchemaNamespace) {
				/* Namespace */
				ret = schema.addNamespace();
			} else if (src instanceof MispSchemaElement) {
				/* RootElement */
				ret = schema.addRootElement();
			} else if (src instanceof MispSchemaAttribute) {
				/* RootAttribute */
				ret = schema.addRootAttribute();
			}

			// Each branch here matches the creating branch above, so the cast of ret always meets
			// the member just made for that kind.
			if (src instanceof MispSchemaComplexType) {
				((MispSchemaComplexType)src).copyTo((MispSchemaComplexType)ret);
			} else if (src instanceof MispSchemaImport) {
				((MispSchemaImport)src).copyTo((MispSchemaImport)ret);
			} else if (src instanceof MispSchemaNamespace) {
				((MispSchemaNamespace)src).copyTo((MispSchemaNamespace)ret);
			} else if (src instanceof MispSchemaElement) {
				((MispSchemaElement)src).copyTo((MispSchemaElement)ret);
			} else if (src instanceof MispSchemaAttribute) {
				((MispSchemaAttribute)src).copyTo((MispSchemaAttribute)ret);
			}
		}
	}

	/**
	 * Adds a new attribute or element to ct for each matching source item and copies into it.
	 * withoutRef selects copyToWithoutRef over copyTo for every item. Any other classes are
	 * ignored.
	 */
	public static void copyMispSchemaComplexTypeList(MispSchemaComplexType ct, List srcLst, boolean withoutRef) {
		Object src;
		Object ret;

		for (int cnt = 0; cnt < srcLst.size(); cnt++) {
			src = srcLst.get(cnt);
			ret = null;

			if (src instanceof MispSchemaAttribute) {
				/* Attribute */
				ret = ct.addAttribute(-1);
			} else if (src instanceof MispSchemaElement) {
				/* Element */
				ret = ct.addElement(-1);
			}

			if (src instanceof MispSchemaAttribute) {
				if (withoutRef) {
					((MispSchemaAttribute)src).copyToWithoutRef((MispSchemaAttribute)ret);
				} else {
					((MispSchemaAttribute)src).copyTo((MispSchemaAttribute)ret);
				}
			} else if (src instanceof MispSchemaElement) {
				if (withoutRef) {
					((MispSchemaElement)src).copyToWithoutRef((MispSchemaElement)ret);
				} else {
					((MispSchemaElement)src).copyTo((MispSchemaElement)ret);
				}
			}
		}
	}

	/**
	 * Compares two lists element by element, in position order.
	 */
	public static boolean equalsList(List lst1, List lst2) {
		Object obj1;
		Object obj2;

		// Two null lists are equal, but a null list never equals a non-null one, even an empty
		// one.
		if (lst1 == null) {
			return (lst2 == null);
		} else if (lst2 == null) {
			return false;
		}
		if (lst1.size() != lst2.size()) {
			return false;
		} else {
			for (int cnt = 0; cnt < lst1.size(); cnt++) {
				obj1 = lst1.get(cnt);
				obj2 = lst2.get(cnt);
				// A null entry matches only a null entry at the same position, and equals() is
				// never called on null. For example, [a, null] vs [a, null] is true, and [a, null]
				// vs [a, b] is false.
				if (obj1 == null) {
					if (obj2 != null) {
						return false;
					}
					continue;
				} else if (obj2 == null) {
					return false;
				}

				if (!obj1.equals(obj2)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * After the size check, each element of lst1 must have an equal element somewhere in lst2, and
	 * each element of lst2 must have one somewhere in lst1. Nulls match nulls. For example, [a, b]
	 * vs [b, a] is true.
	 */
	public static boolean equalsListIgnoringOrder(List lst1, List lst2) {
		Object obj1;
		Object obj2;
		boolean flgExists;

		if (lst1 == null) {
			return (lst2 == null);
		} else if (lst2 == null) {
			return false;
		}
		if (lst1.size() != lst2.size()) {
			return false;
		} else {
			for (int cnti = 0; cnti < lst1.size(); cnti++) {
				obj1 = lst1.get(cnti);
				flgExists = false;

				for (int cntj = 0; cntj < lst2.size(); cntj++) {
					obj2 = lst2.get(cntj);
					if (obj1 == null) {
						if (obj2 == null) {
							flgExists = true;
							break;
						}
					} else {
						if (obj1.equals(obj2)) {
							flgExists = true;
							break;
						}
					}
				}
				if (!flgExists) {
					return false;
				}
			}
			// Reverse pass with the lists' roles swapped. lst1.size() serves as the bound for both
			// loops because the sizes were already checked to be equal.
			for (int cnti = 0; cnti < lst1.size(); cnti++) {
				obj1 = lst2.get(cnti);
				flgExists = false;

				for (int cntj = 0; cntj < lst2.size(); cntj++) {
					obj2 = lst1.get(cntj);
					if (obj1 == null) {
						if (obj2 == null) {
							flgExists = true;
							break;
						}
					} else {
						if (obj1.equals(obj2)) {
							flgExists = true;
							break;
						}
					}
				}
				if (!flgExists) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Concatenates the validate(blFirst) text of each known schema part in list order, and ignores
	 * other classes. A null list gives "".
	 */
	public static String validateList(List srcList, boolean blFirst) {
		String vallidate = "";
		Object item;

		if (srcList == null) {
			return vallidate;
		}
		for (int cnt = 0; cnt < srcList.size(); cnt++) {
			item = srcList.get(cnt);

			if (item instanceof MispSchemaComplexType) {
				vallidate = vallidate + ((MispSchemaComplexType)item).validate(blFirst);
			} else if (item instanceof MispSchemaAttribute) {
				vallidate = vallidate + ((MispSchemaAttribute)item).validate(blFirst);
			} else if (item instanceof MispSchemaElement) {
				vallidate = vallidate + ((MispSchemaElement)item).validate(blFirst);
			} else if (item instanceof MispSchemaImport) {
				vallidate = vallidate + ((MispSchemaImport)item).validate(blFirst);
			} else if (item instanceof MispSchemaNamespace) {
				vallidate = vallidate + ((MispSchemaNamespace)item).validate(blFirst);
			}
			// With blFirst, the method stops at the first item whose message makes the result
			// non-empty, so later items are not validated.
			if ((vallidate.length() > 0) && blFirst == true) {
				return vallidate;
			}
		}
		return vallidate;
	}

	/**
	 * Writes the feature element's name and type, then one row per attribute and leaf element,
	 * with each field separated by sprrater and each row ended by CRLF. Write failures are caught
	 * here, so callers get no exception.
	 */
	public static void dumpFeatureType(MispSchema schema, OutputStreamWriter out, String sprrater) {
		MispSchemaElement ft;
		MispSchemaComplexType ct;

		try {
			ft = schema.getFeatureElement();
			ct = schema.findComplexTypeByName(ft.getType());
			if (ct == null) {
				// This message is written without a line break.
				out.write("FeatureType not found");
			} else {
				out.write("Name" + sprrater + ft.name + "\r\n");
				out.write("Type" + sprrater + ft.type + "\r\n");
				// The extension base row is written only when non-empty, and it is followed by a
				// blank line.
				if (ct.getExtension().length() > 0) {
					out.write("ExtensionBase" + sprrater + ct.getExtension() + "\r\n\r\n");
				}
				// Row paths start at the feature element's name. For example, with name F and
				// separator ',', an attribute id gives F/@id,<type>.
				dumpComplexType(schema, ct, out, true, sprrater, ft.name);
			}
		} catch (IOException e) {
		}
	}
	/**
	 * Writes attributes first, then elements. A complex-typed element whose type is found is not
	 * written itself: the walk recurses with the path extended by "/name". For example,
	 * F/a/b,<type> is written for child b of element a.
	 */
	private static void dumpComplexType(MispSchema schema, MispSchemaComplexType ct, OutputStreamWriter out, boolean flgExt, String sprrater, String prefix) throws IOException {
		MispSchemaAttribute attr;
		MispSchemaElement em;
		MispSchemaComplexType childEt;

		for (int cnt = 0; cnt < ct.getAttributeSize(); cnt++) {
			attr = ct.getAttribute(cnt);
			out.write(prefix + "/@" + attr.getName() + sprrater + attr.getType() + "\r\n");
		}
		for (int cnt = 0; cnt < ct.getElementSize(); cnt++) {
			em = ct.getElement(cnt);
			switch (schema.getElementTypeGrp(em.getType())) {
				case MispSchema.GRP_COMPLEX_INTERNAL :
				case MispSchema.GRP_COMPLEX_EXTERNAL :
					if (flgExt) {
						childEt = schema.findComplexTypeByName(em.getType());
						// The break inside this check skips the fallback write below. A complex
						// element whose type name cannot be resolved is written as a plain row
						// instead.
						if (childEt != null) {
							dumpComplexType(schema, childEt, out, flgExt, sprrater, prefix + "/" + em.getName());
							break;
						}
					}
					out.write(prefix + "/" + em.getName() + sprrater + em.getType() + "\r\n");
					break;
				default :
					out.write(prefix + "/" + em.getName() + sprrater + em.getType() + "\r\n");
					break;
			}
		}
	}

	/**
	 * One entry produced by the xpath walk. It holds the path text, whether the path is an
	 * attribute, the nesting depth (0 for the feature type's own members, plus 1 per nested
	 * complex type), and the schema attribute or element it came from.
	 */
	public static class MispSchemaXpath {
		private String xpath;
		private boolean blAttr;
		private int level;
		private Object ref;

		public boolean isBlAttr() {
			return blAttr;
		}
		public void setBlAttr(boolean blAttr) {
			this.blAttr = blAttr;
		}
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}
		public Object getRef() {
			return ref;
		}
		public void setRef(Object ref) {
			this.ref = ref;
		}
		public String getXpath() {
			return xpath;
		}
		public void setXpath(String xpath) {
			this.xpath = xpath;
		}
	}

	/**
	 * Collects every attribute and leaf element reachable from the feature type. ns is used as the
	 * prefix for names that have none. If the feature type cannot be found by name, the list is
	 * empty.
	 */
	public static List getXPathList(MispSchema schema, String ns) {
		MispSchemaElement ft;
		MispSchemaComplexType ct;
		List xpathList;

		xpathList = new ArrayList();

		ft = schema.getFeatureElement();
		ct = schema.findComplexTypeByName(ft.getType());
		if (ct != null) {
			getXPathList(schema, ct, xpathList, true, "", ns, 0, MispSchemaUtil.TYPE_ALL);
		}
		return xpathList;
	}

	/**
	 * Same walk as above, but it starts at the given complex type and uses that type's own schema.
	 * The second argument fills the namespace slot, not the path prefix.
	 */
	public static List getXPathList(MispSchemaComplexType ct, String prefix) {
		MispSchema schema;
		List xpathList;

		schema = ct.getSchema();
		xpathList = new ArrayList();
		getXPathList(schema, ct, xpathList, true, "", prefix, 0, MispSchemaUtil.TYPE_ALL);
		return xpathList;
	}

	/**
	 * Collects elements that repeat or are optional, starting at the feature type. prefix is
	 * passed as the namespace for unprefixed names.
	 */
	public static List getDeleteNullXpathList(MispSchema schema, String prefix) {
		MispSchemaElement ft;
		MispSchemaComplexType ct;
		List xpathList;

		xpathList = new ArrayList();

		ft = schema.getFeatureElement();
		ct = schema.findComplexTypeByName(ft.getType());
		if (ct != null) {
			getXPathList(schema, ct, xpathList, true, "", prefix, 0, MispSchemaUtil.TYPE_DELNULL);
		}
		return xpathList;
	}

	/**
	 * Collects leaf elements whose type is exactly misp:attachedFileType, at any depth under the
	 * feature type.
	 */
	public static List getAttatchFileXpathList(MispSchema schema, String prefix) {
		MispSchemaElement ft;
		MispSchemaComplexType ct;
		List xpathList;

		xpathList = new ArrayList();

		ft = schema.getFeatureElement();
		ct = schema.findComplexTypeByName(ft.getType());
		if (ct != null) {
			getXPathList(schema, ct, xpathList, true, "", prefix, 0, MispSchemaUtil.TYPE_ATTATCHFILE);
		}
		return xpathList;
	}
	/**
	 * Collects elements whose maxOccurs is not 1. A complex element that matches is listed once,
	 * and its children are not walked.
	 */
	public static List getMaxOccursXpathList(MispSchema schema, String prefix) {
		List xpathList = new ArrayList();
		MispSchemaComplexType ct = schema.findComplexTypeByName(schema.getFeatureElement().getType());
		if (ct != null) {
			getXPathList(schema, ct, xpathList, true, "", prefix, 0, MispSchemaUtil.TYPE_MAXOCCURS);
		}
		return xpathList;
	}
	/**
	 * Mode selectors for the private getXPathList. They decide which attributes and elements are
	 * added and whether a matching complex element stops the descent.
	 */
	private static int TYPE_ALL = 0;
	private static int TYPE_DELNULL = 1;
	private static int TYPE_ATTATCHFILE = 2;
	private static int TYPE_MAXOCCURS = 3;
	/**
	 * Recursive walker that appends to xpathList. prefix is the path so far, ending in '/' below
	 * the top level. level counts the nesting depth. flgExt enables descent into child complex
	 * types.
	 */
	private static void getXPathList(MispSchema schema, MispSchemaComplexType ct, List xpathList, boolean flgExt, String prefix, String ns, int level, int type) {
		MispSchemaAttribute attr;
		MispSchemaElement em;
		MispSchemaComplexType childEt;
		MispSchemaXpath xpath;
		boolean add;
		String emName;

		// Attributes are collected only in TYPE_ALL mode.
		if (type == MispSchemaUtil.TYPE_ALL) {
			for (int cnt = 0; cnt < ct.getAttributeSize(); cnt++) {
				attr = ct.getAttribute(cnt);
				xpath = new MispSchemaXpath();
				// The namespace is added only when ns is non-empty and the attribute has no prefix
				// of its own. For example, ns "p" and attribute id give @p:id, while an attribute
				// that already has a prefix stays @id.
				if (ns == null || ns.length() == 0 || attr.getNamePrefix().length() != 0) {
					xpath.xpath = prefix + "@" + attr.getName();
				} else {
					/* ns\u662f\u6307\u5b9a\u3059\uff0cNamePrefix\u306f\u306a\u3044\u5834\u5408 */
					xpath.xpath = prefix + "@" + ns + ":" + attr.getName();
				}
				xpath.blAttr = true;
				xpath.level = level;
				xpath.ref = attr;
				xpathList.add(xpath);
			}
		}
		for (int cnt = 0; cnt < ct.getElementSize(); cnt++) {
			em = ct.getElement(cnt);
			// Same naming rule for elements. For example, prefix "a/", ns "p" and an unprefixed
			// element b give a/p:b.
			if (ns == null || ns.length() == 0 || em.getNamePrefix().length() != 0) {
				/* ns\u306f\u6307\u5b9a\u3057\u306a\u3044\u5834\u5408\u3001\u307e\u305f\u306fNamePrefix\u304c\u3042\u308b\u5834\u5408 */
				emName = prefix + em.getName();
			} else {
				/* ns\u662f\u6307\u5b9a\u3059\uff0cNamePrefix\u306f\u306a\u3044\u5834\u5408 */
				emName = prefix + ns + ":" + em.getName();
			}

			switch (schema.getElementTypeGrp(em.getType())) {
				case MispSchema.GRP_COMPLEX_INTERNAL :
				case MispSchema.GRP_COMPLEX_EXTERNAL :
					boolean delNullAdd = false;
					// A complex element is listed for TYPE_MAXOCCURS when maxOccurs is not 1, and
					// for TYPE_DELNULL also when minOccurs is 0. TYPE_ALL and TYPE_ATTATCHFILE
					// never list the complex element itself.
					if (type == MispSchemaUtil.TYPE_DELNULL || type == MispSchemaUtil.TYPE_MAXOCCURS) {
						/* DeleteNull\u306e\u5834\u5408\u3001\u7e70\u308a\u8fd4\u3057\u53ef\u80fd\u8981\u7d20\u3001\u307e\u305f\u306fminOccurs='0'\u5834\u5408 */
						if (em.getMaxOccursVal() != 1 || (type == MispSchemaUtil.TYPE_DELNULL && em.getMinOccursVal() == 0)) {
							xpath = new MispSchemaXpath();
							xpath.xpath = emName;
							xpath.blAttr = false;
							xpath.level = level;
							xpath.ref = em;
							xpathList.add(xpath);
							delNullAdd = true;
						}
					}

					// For the passed mode constants, this reduces to one rule: skip the children
					// only when a DELNULL or MAXOCCURS entry was just added for this element. For
					// example, a repeating complex element under MAXOCCURS is listed and not
					// expanded, while a single one is expanded to find repeating members inside
					// it.
					if ((type != MispSchemaUtil.TYPE_ALL)&&(type != MispSchemaUtil.TYPE_ATTATCHFILE)&&(type != MispSchemaUtil.TYPE_DELNULL && type != MispSchemaUtil.TYPE_MAXOCCURS || delNullAdd == true)) {
						continue;
					}
					// Children get a prefix of the element path plus '/' and a level one deeper. A
					// type that cannot be found by name adds nothing.
					if (flgExt) {
						childEt = schema.findComplexTypeByName(em.getType());
						if (childEt != null) {
							getXPathList(schema, childEt, xpathList, flgExt, emName + "/", ns, level + 1, type);
						}
					}
					break;
				default :
					add = false;
					// For leaf elements, DELNULL takes repeating or optional ones, ALL takes all
					// of them, MAXOCCURS takes repeating ones, and ATTATCHFILE takes those of the
					// attached file type.
					if (type == MispSchemaUtil.TYPE_DELNULL) {
						/* DeleteNull\u306e\u5834\u5408\u3001\u7e70\u308a\u8fd4\u3057\u53ef\u80fd\u8981\u7d20\u3001\u307e\u305f\u306fminOccurs='0'\u5834\u5408 */
						add = (em.getMaxOccursVal() != 1 || em.getMinOccursVal() == 0);
					} else if (type == MispSchemaUtil.TYPE_ALL) {
						add = true;
					} else if (type == MispSchemaUtil.TYPE_MAXOCCURS) {
						add = em.getMaxOccursVal() != 1;
					}
					else if (type == MispSchemaUtil.TYPE_ATTATCHFILE){
						add = em.getType().equals("misp:attachedFileType");
					}

					if (add) {
						xpath = new MispSchemaXpath();
						xpath.xpath = emName;
						xpath.blAttr = false;
						xpath.level = level;
						xpath.ref = em;
						xpathList.add(xpath);
					}
					break;
			}
		}
	}



	/**
	 * Adds a new column to csvx for each column item in the source list and copies into it. Other
	 * classes are skipped.
	 */
	public static void copyMispSchemaCsvxList(MispSchemaCx csvx, List srcLst) {
		Object src;
		Object ret;

		for (int cnt = 0; cnt < srcLst.size(); cnt++) {
			src = srcLst.get(cnt);
			ret = null;

			if (src instanceof MispSchemaCx.MispSchemaCxColumn) {
				/* Column */
				ret = csvx.addCxColumn(-1);
			}

			if (src instanceof MispSchemaCx.MispSchemaCxColumn) {
				((MispSchemaCx.MispSchemaCxColumn)src).copyTo((MispSchemaCx.MispSchemaCxColumn)ret);
			}
		}
	}

	/**
	 * Splits one line into cells, with spr1 as the separator and spr2 as the quote char. For
	 * example, a,"b,c",d gives [a, b,c, d]. An empty line gives one empty cell, and a trailing
	 * separator gives a final empty cell.
	 */
	public static String[] getColumns(String line, char spr1, char spr2) {
		try {
			StringBuffer buffer = new StringBuffer(line);
			List columnList = new ArrayList();
			MispSchemaUtil.splitLine(buffer, spr1, spr2, 0, columnList);
			return (String[])columnList.toArray(new String[0]);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds the next separator that ends the cell starting at startOffset. For an unquoted cell,
	 * the first separator ends it. For a cell starting with the quote char, a separator counts
	 * only when an odd run of quotes after the opening one sits right before it (a doubled quote
	 * is a literal one). For "a,b",c with ',' and '"', the comma at 2 is
	 * skipped and the one at 5 is returned. A quoted cell that never closes runs to the end of the
	 * line.
	 */
	private static int csvLineIndexOf(StringBuffer buffer, char sprater, char prenthesis, int startOffset, int curOffset) {
		String str = String.valueOf(sprater);
		int curPos = buffer.indexOf(str, curOffset);
		if (curPos == -1) {
			/* not found */
			return -1;
		}

		if (buffer.charAt(startOffset) != prenthesis) {
			/* Cell not start with '"', return this sprater */
			return curPos;
		}

		if (buffer.charAt(startOffset) == prenthesis) {
			/* Cell start with '"', count the '"' before buffer[pos] */
			int run = 0;
			while (curPos - 1 - run > startOffset && buffer.charAt(curPos - 1 - run) == prenthesis) {
				run++;
			}
			if (run % 2 == 1 || curPos - 1 == startOffset) {
				/* closing '"' return this sprater */
				return curPos;
			}
		}

		/* go on */
		return csvLineIndexOf(buffer, sprater, prenthesis, startOffset, curPos + 1);
	}

	/**
	 * Recursive splitter that adds one cell per call, starting at offset, and then continues just
	 * past the separator it found. Recursion depth grows with the number of cells.
	 */
	private static void splitLine(StringBuffer buffer, char spr1, char spr2, int offset, List columnList) {
		/* ',' or '"' ? */
		int curPos = csvLineIndexOf(buffer, spr1, spr2, offset, offset);

		// With no further separator, the rest of the line is the last cell. When offset equals the
		// line length, that cell is "".
		if (curPos == -1) {
			/* last */
			String data = buffer.substring(offset, buffer.length());
			// Outer quotes are stripped only when the cell both starts and ends with the quote
			// char, and doubled quotes inside become one. A lone quote char becomes "".
			if (data.length() > 0 && data.charAt(0) == spr2 && data.charAt(data.length() -1) == spr2) {
				if (data.length() > 1) {
					columnList.add(data.substring(1, data.length() - 1).replace("" + spr2 + spr2, "" + spr2));
				} else {
					columnList.add("");
				}
			} else {
				columnList.add(data);
			}
			return;
		}

		// The cell text between offset and the separator gets the same quote stripping as the last
		// cell.
		if (offset < curPos) {
			String data = buffer.substring(offset, curPos);
			if (data.length() > 0 && data.charAt(0) == spr2 && data.charAt(data.length() -1) == spr2) {
				if (data.length() > 1) {
					columnList.add(data.substring(1, data.length() - 1).replace("" + spr2 + spr2, "" + spr2));
				} else {
					columnList.add("");
				}
			} else {
				columnList.add(data);
			}
		} else {
			// A separator right at offset means an empty cell. For example, ",a" gives ["", "a"].
			columnList.add("");
		}
		splitLine(buffer, spr1, spr2, curPos + 1, columnList);
	}

	/**
	 * \u30d1\u30b9\u30e2\u30fc\u30c9\u6642\u306eXpath\u3092XML\u4fdd\u5b58\u7528\u306eXpath\u306b\u5909\u63db
	 */
	public static String convertXpathToTagTreeText(MispSchema schema, String xpath) {
		String[] temp;
		String uri;
		MispSchemaNamespace ns;
		String localName;
		int index;
		String val = "";

		// Each '/'-separated step is read as prefix:localName. A known prefix maps to that
		// namespace's URI, while an unknown prefix or no prefix falls back to the schema's target
		// namespace. For example, if a maps to U and the target namespace is T, then a:x/y gives
		// U<x>T<y.
		temp = xpath.split("/");

		for (int cnt = 0; cnt < temp.length; cnt++) {
			/* Namespace\uff08Prefix\u306e\u30c1\u30a7\u30c3\u30af\uff09 */
			index = temp[cnt].indexOf(":");
			ns = null;
			localName = temp[cnt];
			// The index must be above 0, so a step starting with ':' is kept whole as the local
			// name.
			if (index > 0) {
				/* \u30d7\u30ec\u30d5\u30a3\u30c3\u30af\u30b9\u3042\u308a */
				ns = schema.findNamespaceByPrefix(temp[cnt].substring(0, index));
				localName = temp[cnt].substring(index + 1);
			}

			uri = (ns == null ? schema.getTargetNamespace() : ns.getUri());
			if (val.length() > 0) {
				val = val + ">";
			}
			val = val + uri + "<" + localName;
		}
		return val;
	}

	/**
	 * Builds a single tag-tree step. The multi-step forms below join such steps with '>'.
	 */
	public static String makeTagTreeText(String uri, String localName) {
		return uri + "<" + localName;
	}

	/**
	 * Joins the list items with '>'. An empty list gives "".
	 */
	public static String makeTagTreeText(List lstName) {
		String fullName = "";
		for (int cnt = 0; cnt < lstName.size(); cnt++) {
			if (cnt > 0) {
				fullName = fullName + ">";
			}
			fullName = fullName + (String)lstName.get(cnt);
		}
		return fullName;
	}

	/**
	 * Joins entries 0 through maxIndex, capped at the array length. For example, [A, B, C] with
	 * maxIndex 1 gives A>B, and a negative maxIndex gives "".
	 */
	public static String makeTagTreeText(String[] lstName, int maxIndex) {
		String fullName = "";
		for (int cnt = 0; cnt < lstName.length && cnt <= maxIndex; cnt++) {
			if (cnt > 0) {
				fullName = fullName + ">";
			}
			fullName = fullName + lstName[cnt];
		}
		return fullName;
	}

	public static String[] makeTagTreeList(String tagTreeText) {
		String[] tagList;

		// Text with no '>', or whose first '>' is at position 0, comes back as one unchanged
		// entry. Otherwise String.split applies, which drops trailing empty entries, so A>B> gives
		// [A, B].
		if (tagTreeText.indexOf(">") > 0) {
			tagList = tagTreeText.split(">");
		} else {
			tagList = new String[1];
			tagList[0] = tagTreeText;
		}
		return tagList;
	}
}
