/*
 * Holds an editable model of an XML Schema document: namespace declarations, imports and includes,
 * complex types with their attributes and child elements, and top-level elements and attributes.
 * Add, delete and move methods keep each item's index field equal to its list position. The inner
 * classes are non-static, so every item reaches its owning schema's lists for lookups,
 * duplicate-name checks and reference resolution. Names are "prefix:local" strings; a prefix is
 * resolved to a URI through the namespace list, and an unprefixed name counts as being in
 * targetNamespace. The validate methods return concatenated message texts, so an empty string
 * means no problem was found, and blFirst stops at the first non-empty part.
 */
package tellevia.bus.processor.csv;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.util.XMLChar;

public class MispSchema implements Cloneable{
	/**
	 * Used only by the two reference lookups, which log a warning when a referenced top-level item
	 * is not found.
	 */
	private static Log log=LogFactory.getLog(MispSchema.class);
	/**
	 * Despite the name, this is a single line feed. Most validation messages end with it, so a
	 * caller can split a result on "\n".
	 */
	public static final String CRLF="\n";
	/**
	 * When true, the feature element (root element 0) must have a name and a complex type. When
	 * false, both checks are skipped while its name is empty.
	 */
	private static boolean FLG_FEATURETYPE_MUST=true;
	/**
	 * Chooses how validateId checks the id: as a URI when true, as an xs:ID token when false.
	 */
	private static boolean FLG_ID_ANYURITYPE=true;
	/**
	 * When true, an import URI must also appear in the namespace list, or validateUri reports
	 * message MispSchema.3.
	 */
	private static boolean FLG_IMPORT_NEED_PREFIX=false;

	private String id="";

	/**
	 * Holds MispSchemaNamespace entries, which map each prefix to a URI. Every prefixed-name
	 * lookup in this class reads this list.
	 */
	private List namespaceList=new ArrayList();

	private String targetNamespace="";

	private String annotation="";

	/**
	 * Holds MispSchemaImport entries. Complex types loaded from an import keep a reference to it
	 * in their im field, and delImport uses that reference to remove them.
	 */
	private List importList=new ArrayList();
	/**
	 * Internal types (kind KIND_INTERNAL) are kept ahead of imported or included ones by
	 * addComplexType and sortComplexType.
	 */
	private List complexTypeList=new ArrayList();

	/**
	 * Entry 0 is the feature element that the constructor creates; getFeatureElement reads it by
	 * position.
	 */
	private List rootElementList=new ArrayList();

	private List rootAttributeList=new ArrayList();
	
	/**
	 * setFilePath stores this with forward slashes. It is the base for getBaseDir and the fallback
	 * for a complex type's own empty filePath.
	 */
	private String filePath="";
	
	private String dfsCharSet="";
	

	/**
	 * Classification codes returned by getElementTypeGrp and getAttributeTypeGrp. Only GRP_UNKNOWN
	 * marks a type name as invalid.
	 */
	public final static int GRP_UNKNOWN = -1;
	public final static int GRP_BUILTIN = 0;
	public final static int GRP_IMPORT_OTHER = 1;
	public final static int GRP_COMPLEX_INTERNAL = 2;
	public final static int GRP_COMPLEX_EXTERNAL = 3;
	
	/**
	 * Origin of a complex type: KIND_INTERNAL is defined here, while KIND_IMPORT and KIND_INCLUDE
	 * come from an import whose includeFlg is false or true.
	 */
	public final static int KIND_INTERNAL = 1;
	public final static int KIND_IMPORT = 2;
	public final static int KIND_INCLUDE = 3;

	/**
	 * Every new schema starts with one root element flagged as the feature element, so
	 * getRootElement(0) exists and is validated by the feature-element rules. clone relies on
	 * copyTo clearing this list before refilling it, so the element does not appear twice.
	 */
	public MispSchema() {
		MispSchemaElement rootEm=addRootElement();
		rootEm.flgFeature=true;
	}


	public int getComplexTypeSize() {
		return complexTypeList.size();
	}
	public Object[] getComplexTypeArray() {
		return complexTypeList.toArray();
	}
	/**
	 * Splits types by whether they came from an import (im set) or not. With both flags false the
	 * result is empty, and list order is kept.
	 */
	public Object[] getComplexTypeArray(boolean flgInternal,boolean flgExt) {
		List list=new ArrayList();
		for (int cnt = 0; cnt < getComplexTypeSize(); cnt++) {
			MispSchemaComplexType ct = getComplexType(cnt);
			if(ct.im==null){
				if(flgInternal){
					list.add(ct);
				}
			}else{
				if(flgExt){
					list.add(ct);
				}
			}
		}
		return list.toArray();
	}
	public MispSchemaComplexType getComplexType(int index) {
		return (MispSchemaComplexType) complexTypeList.get(index);
	}
	/**
	 * With no import, the new type is inserted before the first entry whose kind is not internal,
	 * so internal types stay grouped at the front. For example, with [A internal, B internal, X
	 * import] the new type goes to index 2 and X moves to 3. If every entry is internal, index
	 * stays at size and the type is appended. Imported types are always appended.
	 */
	public MispSchemaComplexType addComplexType(MispSchemaImport im) {
		MispSchemaComplexType ct = new MispSchemaComplexType();
		ct.index = complexTypeList.size();
		ct.schema=this;
		if (im == null) {
			for (int cnt = 0; cnt < complexTypeList.size(); cnt++) {
				if (((MispSchemaComplexType)complexTypeList.get(cnt)).kind!=MispSchema.KIND_INTERNAL) {
					ct.index = cnt;
					break;
				}
			}
			complexTypeList.add(ct.index, ct);
		} else {
			ct.im = im;
			if (im != null) {
				// includeFlg decides whether the type counts as included or imported; both kinds
				// are reported as GRP_COMPLEX_EXTERNAL.
				ct.kind =im.includeFlg ? KIND_INCLUDE : KIND_IMPORT;
			}
			complexTypeList.add(ct);
		}
		// Renumbers from the insertion point, because every later entry moved down one place; for
		// an append only the new entry is touched.
		updateComplexTypeIndex(ct.index);
		return ct;
	}
	public MispSchemaComplexType addComplexType() {
		return addComplexType(null);
	}
	/**
	 * An out-of-range index is ignored silently, so calling this twice with the same index removes
	 * two different entries.
	 */
	public void delComplexType(int index) {
		if (index < 0 || index >= complexTypeList.size()) {
			return;
		}
		complexTypeList.remove(index);
		updateComplexTypeIndex(index);
	}
	private void updateComplexTypeIndex(int start) {
		if (start < 0) {
			start = 0;
		}
		for (int cnt = start; cnt < complexTypeList.size(); cnt++) {
			((MispSchemaComplexType) complexTypeList.get(cnt)).index = cnt;
		}
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public int getImportSize() {
		return importList.size();
	}
	public Object[] getImportArray() {
		return importList.toArray();
	}
	public MispSchemaImport getImport(int index) {
		return (MispSchemaImport) importList.get(index);
	}
	public MispSchemaImport addImport() {
		MispSchemaImport im = new MispSchemaImport();
		im.index = importList.size();
		importList.add(im);
		return im;
	}

	/**
	 * Removing an import also removes every complex type whose im is that same object, compared by
	 * identity.
	 */
	public void delImport(int index) {
		if (index < 0 || index >= importList.size()) {
			return;
		}
		MispSchemaImport im = (MispSchemaImport) importList.get(index);
		// Walks backwards so that removing an entry does not shift entries the loop has not
		// reached yet.
		for (int cnt = complexTypeList.size(); cnt-- > 0;) {
			MispSchemaComplexType ct = (MispSchemaComplexType) complexTypeList
					.get(cnt);
			if (ct.im == im) {
				complexTypeList.remove(cnt);
			}
		}
		importList.remove(index);
		updateImportIndex(index);
		// Types may have been removed anywhere in the list, so the whole list is renumbered from
		// 0.
		updateComplexTypeIndex(0);
	}

	private void updateImportIndex(int start) {
		if (start < 0) {
			start = 0;
		}
		for (int cnt = start; cnt < importList.size(); cnt++) {
			((MispSchemaImport) importList.get(cnt)).index = cnt;
		}
	}

	public int getNamespaceSize() {
		return namespaceList.size();
	}
	public Object[] getNamespaceArray() {
		return namespaceList.toArray();
	}
	public MispSchemaNamespace getNamespace(int index) {
		return (MispSchemaNamespace) namespaceList.get(index);
	}
	public MispSchemaNamespace addNamespace() {
		MispSchemaNamespace ns = new MispSchemaNamespace();
		ns.index = namespaceList.size();
		namespaceList.add(ns);
		return ns;
	}
	/**
	 * Tries counter values 0, 1, 2 and so on, and stops at the first value for which no namespace
	 * prefix equals the message text for key MispSchema.63 followed by that counter. It then
	 * returns "ns" followed by the counter. Each prefix can equal at most one such string, so the
	 * loop ends within size+1 tries.
	 */
	public String getAutoPrefix() {
		for (int cnti = 0;; cnti++) {
			boolean found = false;
			for (int cntj = 0; cntj < namespaceList.size(); cntj++) {
				MispSchemaNamespace temp = (MispSchemaNamespace) namespaceList.get(cntj);
				if (temp.getPrefix().equals(MispSchemaMessages.getString("MispSchema.63") + cnti)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return "ns" + cnti;
			}
		}
	}
	/**
	 * The entry is added before getAutoPrefix runs. Its prefix is still "" at that point, so it
	 * cannot block any candidate prefix.
	 */
	public MispSchemaNamespace addNamespaceAutoPrefix(String uri) {
		MispSchemaNamespace ns = new MispSchemaNamespace();
		ns.index = namespaceList.size();
		namespaceList.add(ns);
		ns.uri=uri;
		ns.prefix=getAutoPrefix();
		return ns;
	}
	
	/**
	 * Only the declaration is removed. Names that still use the prefix stop resolving, so lookups
	 * on them then find no URI.
	 */
	public void delNamespace(int index) {
		if (index < 0 || index >= namespaceList.size()) {
			return;
		}
		namespaceList.remove(index);
		updateNamespaceIndex(index);
	}
	
	private void updateNamespaceIndex(int start) {
		if (start < 0) {
			start = 0;
		}
		for (int cnt = start; cnt < namespaceList.size(); cnt++) {
			((MispSchemaNamespace) namespaceList.get(cnt)).index = cnt;
		}
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}
	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public String getAnnotation() {
		return annotation;
	}
	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public int getRootElementSize() {
		return rootElementList.size();
	}
	public Object[] getRootElementArray() {
		return rootElementList.toArray();
	}
	/**
	 * Depends on the entry the constructor adds. An empty root element list makes this throw
	 * IndexOutOfBoundsException.
	 */
	public MispSchemaElement getFeatureElement() {
		return getRootElement(0);
	}

	public MispSchemaElement getRootElement(int index) {
		return (MispSchemaElement) rootElementList.get(index);
	}
	/**
	 * Root elements have flgRoot set and no parentCt; MispSchemaElement.validateName then uses
	 * rootElementList as the sibling list.
	 */
	public MispSchemaElement addRootElement() {
		MispSchemaElement rootEm = new MispSchemaElement();
		rootEm.index=rootElementList.size();
		rootEm.flgRoot = true;
		rootEm.parentCt=null;
		rootElementList.add(rootEm);
		return rootEm;
	}
	public int getRootAttributeSize() {
		return rootAttributeList.size();
	}
	public Object[] getRootAttributeArray() {
		return rootAttributeList.toArray();
	}
	public MispSchemaAttribute getRootAttribute(int index) {
		return (MispSchemaAttribute) rootAttributeList.get(index);
	}
	/**
	 * Like root elements, root attributes have no parentCt, so their validateName must not run,
	 * because it scans parentCt.attributeList.
	 */
	public MispSchemaAttribute addRootAttribute() {
		MispSchemaAttribute rootAttr = new MispSchemaAttribute();
		rootAttr.index=rootAttributeList.size();
		rootAttr.flgRoot = true;
		rootAttr.parentCt=null;
		rootAttributeList.add(rootAttr);
		return rootAttr;
	}

	public boolean existsNamespace(String uri) {
		MispSchemaNamespace ns = findNamespaceByUri(uri);
		return ns != null;
	}
	public boolean existsNamespacePrefix(String prefix) {
		MispSchemaNamespace ns = findNamespaceByPrefix(prefix);
		return ns != null;
	}
	public boolean existsImportNamespace(String uri) {
		MispSchemaImport im = findImportByUri(uri);
		return im != null;
	}
	/**
	 * The prefix must be declared in the namespace list, and its URI must also be listed among the
	 * imports; failing either step gives false.
	 */
	public boolean existsImportNamespacePrefix(String prefix) {
		MispSchemaNamespace ns = findNamespaceByPrefix(prefix);
		if (ns != null) {
			MispSchemaImport im = findImportByUri(ns.uri);
			return im != null;
		}
		return false;
	}
	public boolean isValidElementType(String typeName) {
		return getElementTypeGrp(typeName) != GRP_UNKNOWN;
	}
	/**
	 * A feature element may only use a complex type, internal or from an import, never a built-in
	 * type.
	 */
	public boolean isValidFeatureElementType(String typeName) {
		int grp = getElementTypeGrp(typeName);
		return grp==GRP_COMPLEX_INTERNAL || grp==GRP_COMPLEX_EXTERNAL;
	}
	public boolean isValidAttributeType(String typeName) {
		return getAttributeTypeGrp(typeName)!=GRP_UNKNOWN;
	}
	/**
	 * Built-in types come first. Otherwise the part before the first colon must be a declared
	 * prefix whose URI is imported; for example "ext:codeType" is GRP_IMPORT_OTHER when "ext" maps
	 * to an imported URI. index > 0 rules out names with no colon or a leading one. Complex types
	 * defined here are never valid attribute types.
	 */
	public int getAttributeTypeGrp(String typeName) {
		if (MispSchemaBuiltIn.isBuiltinAttributeType(typeName)) {
			return GRP_BUILTIN;
		}
		int index = typeName.indexOf(":");
		if (index > 0 && existsImportNamespacePrefix(typeName.substring(0, index))) {
			return GRP_IMPORT_OTHER;
		}
		return GRP_UNKNOWN;
	}

	/**
	 * Checks in order: built-in, then a complex type known to this schema, then an imported
	 * prefix. A known complex type wins over the import check, and its kind chooses internal or
	 * external.
	 */
	public int getElementTypeGrp(String typeName) {
		if (MispSchemaBuiltIn.isBuiltinElementType(typeName)) {
			return GRP_BUILTIN;
		}
		int index = typeName.indexOf(":");
		MispSchemaComplexType ct = findComplexTypeByName(typeName);
		if (ct != null) {
			return ct.kind == MispSchema.KIND_INTERNAL ? GRP_COMPLEX_INTERNAL : GRP_COMPLEX_EXTERNAL;
		}
		if (index > 0 && existsImportNamespacePrefix(typeName.substring(0, index))) {
			return GRP_IMPORT_OTHER;
		}
		return GRP_UNKNOWN;
	}

	/**
	 * Matches on local name plus namespace URI, not on prefix text. "a:Road" and "b:Road" match
	 * when a and b map to the same URI, and an unprefixed name uses targetNamespace on either
	 * side.
	 */
	private MispSchemaElement findRefElementByName(String name) {
		String prefix1 = getPrefix(name);
		String local1 = getLocalName(name);
		String url1 = null;
		if (prefix1.length() > 0) {
			MispSchemaNamespace ns1 = findNamespaceByPrefix(prefix1);
			if(ns1!=null){
				url1=ns1.getUri();
			}
		}else{
			url1=targetNamespace;
		}
		for (int cnt = 0; cnt < rootElementList.size(); cnt++) {
			MispSchemaElement et = (MispSchemaElement) rootElementList.get(cnt);
			String prefix2 = et.getNamePrefix();
			String local2 = getLocalName(et.getName());
			if (local1.equals(local2)) {
				String url2=null;
				if(prefix2.length()>0){
					MispSchemaNamespace ns2 = findNamespaceByPrefix(prefix2);
					if(ns2!=null){
						url2=ns2.getUri();
					}
				}else{
					url2=targetNamespace;
				}
				// An unresolved prefix on either side leaves url null; that candidate is skipped
				// and the search continues.
				if (url1 == null
				|| url2 == null) {
				} else if (url1.equals(url2)) {
					return et;
				}
			}
		}
		// Reached when no root element matches; every flgRef getter then falls back to an empty
		// string, false or -1.
		log.warn("findRefElementByName fail:"+name);
		return null;
	}
	/**
	 * Same matching rules as findRefElementByName, applied to the root attribute list.
	 */
	private MispSchemaAttribute findRefAttributeByName(String name) {
		String prefix1 = getPrefix(name);
		String local1 = getLocalName(name);
		String url1 = null;
		if (prefix1.length() > 0) {
			MispSchemaNamespace ns1 = findNamespaceByPrefix(prefix1);
			if(ns1!=null){
				url1=ns1.getUri();
			}
		}else{
			url1=targetNamespace;
		}
		for (int cnt = 0; cnt < rootAttributeList.size(); cnt++) {
			MispSchemaAttribute attr = (MispSchemaAttribute) rootAttributeList.get(cnt);
			String prefix2 = attr.getNamePrefix();
			String local2 = getLocalName(attr.getName());
			if (local1.equals(local2)) {
				String url2=null;
				if(prefix2.length()>0){
					MispSchemaNamespace ns2 = findNamespaceByPrefix(prefix2);
					if(ns2!=null){
						url2=ns2.getUri();
					}
				}else{
					url2=targetNamespace;
				}
				if (url1 == null
				|| url2 == null) {
				} else if (url1.equals(url2)) {
					return attr;
				}
			}
		}
		log.warn("findRefAttributeByName fail:"+name);
		return null;
	}
	/**
	 * Returns the first match in list order from any file, so an internal type shadows an imported
	 * one with the same qualified name.
	 */
	public MispSchemaComplexType findComplexTypeByName(String typeName) {
		Object[] cts=findComplexTypesByName(typeName,null);
		if(cts.length>0){
			return (MispSchemaComplexType)cts[0];
		}else{
			return null;
		}
	}
	public Object[] findComplexTypesByName(String typeName){
		return findComplexTypesByName(typeName, null);
	}
	/**
	 * location is compared with the type's own filePath field, not getFilePath(). A type with an
	 * empty filePath therefore matches only the location "", never the schema's own path. A null
	 * location turns the filter off, and all matches are returned in list order.
	 */
	public Object[] findComplexTypesByName(String typeName,String location){
		List rc=new ArrayList();
		String prefix1 = getPrefix(typeName);
		String local1 = getLocalName(typeName);
		String url1 = null;
		if (prefix1.length() > 0) {
			MispSchemaNamespace ns1 = findNamespaceByPrefix(prefix1);
			if(ns1!=null){
				url1=ns1.getUri();
			}
		}else{
			url1=targetNamespace;
		}
		for (int cnt = 0; cnt < complexTypeList.size(); cnt++) {
			MispSchemaComplexType ct = (MispSchemaComplexType) complexTypeList.get(cnt);
			if(location==null || location.equals(ct.filePath)){
				String prefix2 = ct.getNamePrefix();
				String local2 = getLocalName(ct.getName());
				if (local1.equals(local2)) {
					String url2=null;
					if(prefix2.length()>0){
						MispSchemaNamespace ns2 = findNamespaceByPrefix(prefix2);
						if(ns2!=null){
							url2=ns2.getUri();
						}
					}else{
						url2=targetNamespace;
					}
					if (url1 == null
					|| url2 == null) {
					} else if (url1.equals(url2)) {
						rc.add(ct);
					}
				}
			}
		}
		return rc.toArray();
	}
	/**
	 * Exact string comparison; the first declaration with that URI wins when several prefixes
	 * share it.
	 */
	public MispSchemaNamespace findNamespaceByUri(String uri) {
		for (int cnt = 0; cnt < namespaceList.size(); cnt++) {
			MispSchemaNamespace ns = (MispSchemaNamespace) namespaceList.get(cnt);
			if (ns.uri.equals(uri)) {
				return ns;
			}
		}
		return null;
	}
	public MispSchemaNamespace findNamespaceByPrefix(String prefix) {
		for (int cnt = 0; cnt < namespaceList.size(); cnt++) {
			MispSchemaNamespace ns = (MispSchemaNamespace) namespaceList.get(cnt);
			if (ns.prefix.equals(prefix)) {
				return ns;
			}
		}
		return null;
	}
	/**
	 * Exact string comparison on the import URI, returning the first matching import.
	 */
	public MispSchemaImport findImportByUri(String uri) {
		for (int cnt = 0; cnt < importList.size(); cnt++) {
			MispSchemaImport im = (MispSchemaImport) importList.get(cnt);
			if (im.uri.equals(uri)) {
				return im;
			}
		}
		return null;
	}

	public String[] getValidAttributeTypes() {
		return MispSchemaBuiltIn.getBuiltinAttributeTypes();
	}

	/**
	 * Offers built-in types plus every complex type name except the element's own parent type and
	 * a type named like the feature element. Needs em.getParentCt() to be non-null, so root
	 * elements cannot be passed.
	 */
	public String[] getValidElementTypes(MispSchemaElement em) {
		String[] builtinTypes=MispSchemaBuiltIn.getBuiltinElementTypes();
		List typeList=new ArrayList();
		for (int cnt = 0; cnt < builtinTypes.length; cnt++) {
			typeList.add(builtinTypes[cnt]);
		}
		for (int cnt = 0; cnt < getComplexTypeSize(); cnt++) {
			MispSchemaComplexType ct = getComplexType(cnt);
			if(ct.getName().equals(em.getParentCt().getName())){
			}
			else if(ct.getName().equals(getFeatureElement().getName())){
			}else{
				typeList.add(ct.getName());
			}
		}
		return (String[])typeList.toArray(new String[0]);
	}
	/**
	 * Lists only types that did not come from an import, although isValidFeatureElementType also
	 * accepts external ones.
	 */
	public String[] getValidFeatureElementTypes() {
		List typeList=new ArrayList();
		for (int cnt = 0; cnt < getComplexTypeSize(); cnt++) {
			MispSchemaComplexType ct = getComplexType(cnt);
			if(ct.im==null){
				typeList.add(ct.getName());
			}
		}
		return (String[])typeList.toArray(new String[0]);
	}

	/**
	 * Builds the copy through the constructor and copyTo instead of Object.clone, so the new
	 * schema has its own list objects.
	 */
	public Object clone(){
		MispSchema schema=new MispSchema();
		copyTo(schema);
		return schema;
	}
	/**
	 * Strings are copied, and each list is cleared before MispSchemaUtil refills it for the target
	 * schema. Clearing rootElementList also drops the feature element that a freshly built target
	 * already holds. Returns the target for chaining.
	 */
	public Object copyTo(MispSchema schema){
		schema.id=new String(id);
		schema.targetNamespace=new String(targetNamespace);
		schema.annotation=new String(annotation);
		schema.rootElementList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, rootElementList);
		schema.rootAttributeList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, rootAttributeList);
		schema.namespaceList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, namespaceList);
		schema.importList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, importList);
		schema.complexTypeList.clear();
		MispSchemaUtil.copyMispSchemaList(schema, complexTypeList);
		schema.filePath=new String(filePath);
		schema.dfsCharSet=new String(dfsCharSet);
		return schema;
	}
	/**
	 * filePath and dfsCharSet are not compared. Namespaces are compared ignoring order; root
	 * elements, root attributes, imports and complex types are compared in order.
	 */
	public boolean equals(Object obj){
		if(obj==null){
			return false;
		}
		if(!(obj instanceof MispSchema)){
			return false;
		}
		MispSchema schema=(MispSchema)obj;
		if(!schema.id.equals(id)){
			return false;
		}
		if(!schema.targetNamespace.equals(targetNamespace)){
			return false;
		}
		if(!schema.annotation.equals(annotation)){
			return false;
		}
		if(!MispSchemaUtil.equalsList(schema.rootElementList,rootElementList)){
			return false;
		}
		if(!MispSchemaUtil.equalsList(schema.rootAttributeList,rootAttributeList)){
			return false;
		}
		if(!MispSchemaUtil.equalsListIgnoringOrder(schema.namespaceList,namespaceList)){
			return false;
		}
		if(!MispSchemaUtil.equalsList(schema.importList,importList)){
			return false;
		}
		if(!MispSchemaUtil.equalsList(schema.complexTypeList,complexTypeList)){
			return false;
		}
		return true;
	}
	/**
	 * Runs in a fixed order: id, namespaces, imports, targetNamespace, annotation, root elements,
	 * complex types. With blFirst true it returns after the first part that reports anything;
	 * otherwise every part's messages are joined.
	 */
	public String validate(boolean blFirst){
		String validate="";
		validate+=validateId(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=validateNamespaceList(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=validateImportList(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=validateTargetNamespace(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=validateAnnotation(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=validateRootElementList(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=validateComplexTypeList(blFirst);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		return validate;
	}
	public String validateComplexTypeList(boolean blFirst){
		return MispSchemaUtil.validateList(complexTypeList, blFirst);
	}
	/**
	 * With blFirst false, an empty id reports MispSchema.19 and then also runs the format check on
	 * it.
	 */
	public String validateId(boolean blFirst){
		String validate="";
		if(id.length()<=0){
			validate+=MispSchemaMessages.getString("MispSchema.19")+CRLF;
		}
		if(validate.length()>0 && blFirst){
			return validate;
		}
		if (FLG_ID_ANYURITYPE) {
			validate+=chkXsAnyURI(id);
		}else{
			validate+=chkXsID(id);
		}
		if(validate.length()>0 && blFirst){
			return validate;
		}
		return validate;
	}
	public String validateImportList(boolean blFirst){
		return MispSchemaUtil.validateList(importList, blFirst);
	}
	public String validateNamespaceList(boolean blFirst){
		return MispSchemaUtil.validateList(namespaceList, blFirst);
	}
	/**
	 * Same pattern as validateId, but always checked as a URI.
	 */
	public String validateTargetNamespace(boolean blFirst){
		String validate="";
		if(targetNamespace.length()<=0){
			validate+=MispSchemaMessages.getString("MispSchema.20")+CRLF;
		}
		if(validate.length()>0 && blFirst){
			return validate;
		}
		validate+=chkXsAnyURI(targetNamespace);
		if(validate.length()>0 && blFirst){
			return validate;
		}
		return validate;
	}
	/**
	 * Annotation text is free-form, so this always returns an empty string.
	 */
	public String validateAnnotation(boolean blFirst){
		return "";
	}
	public String validateRootElementList(boolean blFirst){
		return MispSchemaUtil.validateList(rootElementList, blFirst);
	}

	/**
	 * Uses the Xerces XML 1.0 character classes: the first character must be a name-start
	 * character and the rest name characters, with colons allowed. Only the first failure is
	 * returned.
	 */
	public static String chkXsName(String val) {
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.21") + CRLF;
		}
		if (!XMLChar.isNameStart(val.charAt(0))) {
			return MispSchemaMessages.getString("MispSchema.22") + CRLF;
		}
		for (int cnt = 1; cnt < val.length(); cnt++) {
			if (!XMLChar.isName(val.charAt(cnt))) {
				return MispSchemaMessages.getString("MispSchema.23") + CRLF;
			}
		}
		return "";
	}

	/**
	 * Like chkXsName, but with the NCName classes, so any colon fails.
	 */
	public static String chkXsNCName(String val) {
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.24") + CRLF;
		}
		if (!XMLChar.isNCNameStart(val.charAt(0))) {
			return MispSchemaMessages.getString("MispSchema.25") + CRLF;
		}
		for (int cnt = 1; cnt < val.length(); cnt++) {
			if (!XMLChar.isNCName(val.charAt(cnt))) {
				return MispSchemaMessages.getString("MispSchema.26") + CRLF;
			}
		}
		return "";
	}

	/**
	 * Allows at most one colon, not in first or last position, then checks each side as an NCName.
	 * For "ns:Type", positions 0 and 1 are checked as the prefix, index2 becomes 3 and "Type" is
	 * checked as the local part. "a:b:c" fails with MispSchema.28 because lastIndexOf differs from
	 * indexOf. With no colon, index is -1 and the whole value is checked as one NCName.
	 */
	public static String chkXsQName(String val){
		int index=val.indexOf(':');
		int lastIndex=val.lastIndexOf(':');
		int index2=0;
		int length=val.length();
		if(val.length()==0){
			return MispSchemaMessages.getString("MispSchema.27") + CRLF;
		}
		// index 0 is a leading colon and length-1 a trailing one; either would leave an empty
		// prefix or local part.
		if(index==0 || index==length-1 || lastIndex!=index){
			return MispSchemaMessages.getString("MispSchema.28") + CRLF;
		}
		if(index>0){
			if(!XMLChar.isNCNameStart(val.charAt(index2))){
				return MispSchemaMessages.getString("MispSchema.29") + CRLF;
			}
			for(int cnt=index2+1;cnt<index;cnt++){
				if(!XMLChar.isNCName(val.charAt(cnt))){
				return MispSchemaMessages.getString("MispSchema.30") + CRLF;
				}
			}
			index2=index+1;
		}
		if(!XMLChar.isNCNameStart(val.charAt(index2))){
			return MispSchemaMessages.getString("MispSchema.31") + CRLF;
		}
		for(int cnt=index2+1;cnt<length;cnt++){
			if(!XMLChar.isNCName(val.charAt(cnt))){
			return MispSchemaMessages.getString("MispSchema.32") + CRLF;
			}
		}
		return "";
	}

	/**
	 * Same character rules as chkXsNCName, but reported with its own messages MispSchema.33 to 35.
	 */
	public static String chkXsID(String val) {
		if (val.length() == 0) {
			return MispSchemaMessages.getString("MispSchema.33") + CRLF;
		}
		if (!XMLChar.isNCNameStart(val.charAt(0))) {
			return MispSchemaMessages.getString("MispSchema.34") + CRLF;
		}
		for (int cnt = 1; cnt < val.length(); cnt++) {
			if (!XMLChar.isNCName(val.charAt(cnt))) {
				return MispSchemaMessages.getString("MispSchema.35") + CRLF;
			}
		}
		return "";
	}

	public static String chkXsAnyURI(String val) {
		try {
			new URI(val);
			return "";
		} catch (URISyntaxException e) {
			return MispSchemaMessages.getString("MispSchema.36") + CRLF;
		}
	}

	/**
	 * Digits only, any length, with no sign or decimal point, so "-1" and "1.5" fail.
	 */
	public static String chkNum(String val) {
		if(!val.matches("[0-9]*")){
			return MispSchemaMessages.getString("MispSchema.42")+CRLF;
		}
		return "";
	}

	public String toString() {
		return id;
	}

	/**
	 * Splits at the first colon, so "a:b:c" gives "b:c".
	 */
	public static String getLocalName(String orgName) {

		int index = orgName.indexOf(':');
		if (index >= 0) {
			return orgName.substring(index + 1);
		} else {
			return orgName;
		}
	}

	/**
	 * Keeps the existing prefix and colon and replaces the rest: ("ns:Old", "New") gives "ns:New".
	 */
	public static String setLocalName(String orgName,String localName) {

		String newName;
		int index = orgName.indexOf(':');
		if (index >= 0) {
			newName=orgName.substring(0, index+1)+localName;
		} else {
			newName=localName;
		}
		return newName;
	}

	/**
	 * Text before the first colon; a name with no colon gives "", and so does ":x".
	 */
	public static String getPrefix(String orgName) {

		int index = orgName.indexOf(':');
		if (index >= 0) {
			return orgName.substring(0, index);
		} else {
			return "";
		}
	}

	/**
	 * Replaces or adds a prefix, always with a colon: ("a:Road", "b") gives "b:Road". An empty
	 * prefix still leaves a leading colon, so ("Road", "") gives ":Road".
	 */
	public static String setPrefix(String orgName,String prefix) {

		String newName;
		int index = orgName.indexOf(':');
		if (index >= 0) {
			newName=prefix+":"+orgName.substring(index+1);
		} else {
			newName=prefix+":"+orgName;
		}
		return newName;
	}

	/**
	 * Zero-pads to four digits and keeps only the last four: 7 gives "0007", 12345 gives "2345".
	 * The toString methods pass index+1, so an unindexed item (-1) shows "0000".
	 */
	private static String indexStr(int index){
		String temp="0000"+index;
		temp=temp.substring(temp.length()-4,temp.length());
		return temp;
	}

	public String getFilePath() {
		return filePath;
	}
	/**
	 * Normalises backslashes to forward slashes; a null path throws NullPointerException.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath.replaceAll("\\\\","/");
	}
	
	public void setFilePathUpdateReference(String newFilePath) {
		for(int cnt=0;cnt<importList.size();cnt++){
			MispSchemaImport im=(MispSchemaImport)importList.get(cnt);
			if(im.location.startsWith("http://") || isAbsolutePath(im.location)){
			}else{
				im.location=makeFullPath(getBaseDir(),im.location);
			}
		}
		this.filePath = newFilePath;
	}
	public String getBaseDir(){
		String baseDir=null;
		if(this.filePath!=null && this.filePath.length()>0){
			if(this.filePath.startsWith("http://")){
				int temp=this.filePath.lastIndexOf("/");
				baseDir=this.filePath.substring(0, temp);
				if(!baseDir.endsWith("/")){
					baseDir+="/";
				}
			}else{
				File file = new File(this.filePath);
				baseDir=file.getParent();
			}
		}
		if(baseDir==null||baseDir.length()==0){
			baseDir="./";
		}
		baseDir=baseDir.replaceAll("\\\\","/");
		return baseDir;
	}
	
	public String getDfsCharSet() {
		return dfsCharSet;
	}
	
	public void setDfsCharSet(String dfsCharSet) {
		this.dfsCharSet = dfsCharSet;
	}

	/**
	 * The reverse of setFilePathUpdateReference: a location that starts with the base directory
	 * string is cut to the remainder, and leading slashes are removed. With base "/data/xsd",
	 * "/data/xsd/common/t.xsd" becomes "common/t.xsd".
	 */
	public void adjustImportPath(){
		String baseDir=getBaseDir();
		for(int cnt=0;cnt<importList.size();cnt++){
			MispSchemaImport im=(MispSchemaImport) importList.get(cnt);
			if(im.location.startsWith(baseDir)){
				im.location=im.location.substring(baseDir.length());
				while(im.location.startsWith("/")){
					im.location=im.location.substring(1);
				}
			}
		}
	}
	public boolean hasAbsolutePathImport(){
		for(int cnt=0;cnt<importList.size();cnt++){
			MispSchemaImport im=(MispSchemaImport) importList.get(cnt);
			if(isAbsolutePath(im.location)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Sorts internal types to the front in their current order and the others by name, then
	 * renumbers. Internal order depends on index already matching list position.
	 */
	public void sortComplexType(){
		Collections.sort(complexTypeList, new MispSchemaComplexTypeComparator());
		updateComplexTypeIndex(0);
	}
	// Internal types keep their order and come first; the others are sorted by name.
	class MispSchemaComplexTypeComparator implements Comparator{
		/**
		 * Objects that are not complex types compare as equal, so they are left where the sort
		 * puts them.
		 */
		public int compare(Object o1,Object o2){
			int rc=0;
			if(o1 instanceof MispSchemaComplexType
			&& o2 instanceof MispSchemaComplexType){
				MispSchemaComplexType ct1=(MispSchemaComplexType)o1;
				MispSchemaComplexType ct2=(MispSchemaComplexType)o2;
				if(ct1.kind==MispSchema.KIND_INTERNAL
				&& ct2.kind==MispSchema.KIND_INTERNAL){
					// Comparing the current index keeps internal types in their existing order.
					rc=new Integer(ct1.index).compareTo(new Integer(ct2.index));
				}else{
					if(ct1.kind==MispSchema.KIND_INTERNAL){
						rc=-1;
					}else if(ct2.kind==MispSchema.KIND_INTERNAL){
						rc=1;
					}else{
						// Case-sensitive String order on the full name, prefix included, so "a:Z"
						// sorts before "b:A".
						rc=ct1.getName().compareTo(ct2.getName());
					}
				}
			}
			return rc;
		}
	}
	public static boolean isAbsolutePath(String location){
		location=location.replaceAll("\\\\","/");
		return (location.startsWith("/")||location.matches("^[A-Za-z]:/.*"));
	}
	/**
	 * Adds a slash only when dir lacks one, and normalises only the file part: ("a/b", "c\d.xsd")
	 * gives "a/b/c/d.xsd".
	 */
	public static String makeFullPath(String dir,String file){
		return dir+(dir.endsWith("/")?"":"/")+file.replaceAll("\\\\","/");
	}


	/**
	 * Maps one prefix to one URI; index is set by addNamespace or addNamespaceAutoPrefix and
	 * renumbered by delNamespace.
	 */
	public class MispSchemaNamespace implements Cloneable{
		private String prefix="";
		private String uri="";

		private int index=-1;

		public String validate(boolean blFirst){
			String validate="";
			validate+=validatePrefix(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=validateUri(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}
		/**
		 * The prefix goes through the QName check. With blFirst false, an empty prefix reports
		 * both MispSchema.1 and MispSchema.27.
		 */
		public String validatePrefix(boolean blFirst){
			String validate="";
			if(prefix.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.1")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkXsQName(prefix);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}
		public String validateUri(boolean blFirst){
			String validate="";
			if(uri.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.2")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkXsAnyURI(uri);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}

		public int getIndex() {
			return index;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix=prefix;
		}
		/**
		 * Renames this prefix and rewrites name and type prefixes that used the old one on every
		 * complex type and on its attributes and elements. Nothing is rewritten when either prefix
		 * is empty. Root elements, root attributes and extension names are outside these loops,
		 * and flgRef items ignore the setters.
		 */
		public void setPrefixReference(String prefix) {
			String oldPrefix=this.prefix;
			this.prefix=prefix;
			if(oldPrefix.length()>0&& prefix.length()>0){
				for(int cnt=0;cnt<complexTypeList.size();cnt++){
					// The full attribute and element pass repeats on every outer step. After the
					// first pass no item still carries the old prefix when the new one differs, so
					// the repeats change nothing.
					for(int cnti=0;cnti<complexTypeList.size();cnti++){
						MispSchemaComplexType ct=(MispSchemaComplexType)complexTypeList.get(cnti);
						for(int cntj=0;cntj<ct.attributeList.size();cntj++){
							MispSchemaAttribute attr=(MispSchemaAttribute)ct.attributeList.get(cntj);
							if(attr.getNamePrefix().equals(oldPrefix)){
								attr.setNamePrefix(prefix);
							}
							if(attr.getTypePrefix().equals(oldPrefix)){
								attr.setTypePrefix(prefix);
							}
						}
						for(int cntj=0;cntj<ct.elementList.size();cntj++){
							MispSchemaElement em=(MispSchemaElement)ct.elementList.get(cntj);
							if(em.getNamePrefix().equals(oldPrefix)){
								em.setNamePrefix(prefix);
							}
							if(em.getTypePrefix().equals(oldPrefix)){
								em.setTypePrefix(prefix);
							}
						}
					}
					// The outer loop renames the type names themselves, one type per step.
					MispSchemaComplexType ct2=(MispSchemaComplexType)complexTypeList.get(cnt);
					if(ct2.getNamePrefix().equals(oldPrefix)){
						ct2.setNamePrefix(prefix);
					}
				}
			}
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri=uri;
		}

		/**
		 * Copies prefix and URI only; index stays as the target's own list position.
		 */
		public void copyTo(MispSchemaNamespace ns){
			ns.prefix=new String(prefix);
			ns.uri=new String(uri);
		}
		/**
		 * Compares prefix and URI only; index is ignored.
		 */
		public boolean equals(Object obj){
			if(obj==null){
				return false;
			}
			if(!(obj instanceof MispSchemaNamespace)){
				return false;
			}
			MispSchemaNamespace ns=(MispSchemaNamespace)obj;
			if(!ns.prefix.equals(prefix)){
				return false;
			}
			if(!ns.uri.equals(uri)){
				return false;
			}
			return true;
		}
		/**
		 * For index 0 this gives "0001:" followed by the URI.
		 */
		public String toString() {
			return indexStr(index+1) + ":" + uri;
		}
		
	}

	/**
	 * One import or include (includeFlg). location is where it was loaded from, and loadResult is
	 * the message from loading it.
	 */
	public class MispSchemaImport implements Cloneable{
		private String uri="";
		private String location="";
		private boolean includeFlg=false;
		/**
		 * Starts as the text for key MispSchema.82. validateLocation reports it while non-empty,
		 * so an import stays invalid until setLoadResult stores an empty string.
		 */
		private String loadResult=MispSchemaMessages.getString("MispSchema.82");
		
		private int index=-1;

		public String validate(boolean blFirst){
			String validate="";
			validate+=validateUri(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=validateLocation(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}
		/**
		 * Empty URI, then URI syntax, then, only when FLG_IMPORT_NEED_PREFIX is set, a matching
		 * namespace declaration. The last message is appended without CRLF.
		 */
		public String validateUri(boolean blFirst){
			String validate="";
			if(uri.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.0")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkXsAnyURI(uri);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			if(FLG_IMPORT_NEED_PREFIX){
				if (!existsNamespace(uri)) {
					validate+=MispSchemaMessages.getString("MispSchema.3");
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		/**
		 * The location text itself is not checked; only loadResult is reported.
		 */
		public String validateLocation(boolean blFirst){
			String validate="";
			if(location.length()>0){
				
			}
			if(loadResult.length()>0){
				validate += loadResult;
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}

		public int getIndex() {
			return index;
		}

		public String getLocation() {
			return location;
		}
		/**
		 * Backslashes become forward slashes here, but setFilePathUpdateReference and
		 * adjustImportPath write location directly.
		 */
		public void setLocation(String location) {
			this.location = location.replaceAll("\\\\","/");
		}
		public boolean isIncludeFlg() {
			return includeFlg;
		}
		public void setIncludeFlg(boolean includeFlg) {
			this.includeFlg = includeFlg;
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public String getLoadResult() {
			return loadResult;
		}
		public void setLoadResult(String loadResult) {
			this.loadResult = loadResult;
		}

		/**
		 * Assigns the same String references; index is not copied.
		 */
		public void copyTo(MispSchemaImport im){
			im.uri=uri;
			im.location=location;
			im.includeFlg=includeFlg;
			im.loadResult=loadResult;
		}

		/**
		 * Only uri and location take part; includeFlg, loadResult and index are ignored.
		 */
		public boolean equals(Object obj){
			if(obj==null){
				return false;
			}
			if(!(obj instanceof MispSchemaImport)){
				return false;
			}
			MispSchemaImport im=(MispSchemaImport)obj;
			if(!im.uri.equals(uri)){
				return false;
			}
			if(!im.location.equals(location)){
				return false;
			}
			return true;
		}
		public String toString() {
			return indexStr(index+1) + ":" + uri;
		}
	}

	/**
	 * A named type with an optional base type (extension), its own attributes and child elements,
	 * and an origin. im is null for types defined in this schema.
	 */
	public class MispSchemaComplexType implements Cloneable{
		private String name="";
		private String extension="";
	
		private List attributeList=new ArrayList();
		
		private List elementList=new ArrayList();
		
		private String filePath="";

		/**
		 * Compared by identity in delImport, so it must be the same object as the one stored in
		 * importList.
		 */
		MispSchemaImport im=null;
		
		private int kind=MispSchema.KIND_INTERNAL;
		
		/**
		 * Set by addComplexType; getFilePath reads it when this type has no path of its own.
		 */
		private MispSchema schema;

		private int index=-1;

		/**
		 * Types from an import or include are not validated at all; only types with im null are
		 * checked.
		 */
		public String validate(boolean blFirst){
			String validate="";
			if(im==null){
				validate+=validateName(blFirst);
				if(validate.length()>0 && blFirst){
					return validate;
				}
				validate+=validateExtension(blFirst);
				if(validate.length()>0 && blFirst){
					return validate;
				}
				validate+=validateAttributeList(blFirst);
				if(validate.length()>0 && blFirst){
					return validate;
				}
				validate+=validateElementList(blFirst);
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		
		/**
		 * Falls back to the owning schema's path when empty, which needs schema to be set as
		 * addComplexType does.
		 */
		public String getFilePath() {
			if(filePath.length()==0){
				return schema.getFilePath();
			}else{
				return filePath;
			}
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		public String getNamePrefix() {
			return getPrefix(name);
		}
		public void setNamePrefix(String prefix) {
			this.name=setPrefix(this.name,prefix);
		}
		/**
		 * The type's own name and extension always get the new prefix, replacing any old one.
		 * Attributes and elements only get it where their prefix is empty: with prefix "ns",
		 * "Road" becomes "ns:Road", while an attribute "a:width" is left alone.
		 */
		public void setPrefixAll(String prefix) {
			this.name=setPrefix(this.name,prefix);
			if(this.extension.length()>0){
				this.extension=setPrefix(this.extension, prefix);
			}
			for(int cnt=0;cnt<attributeList.size();cnt++){
				MispSchemaAttribute attr=(MispSchemaAttribute)attributeList.get(cnt);
				if(attr.getNamePrefix().length()==0){
					attr.setNamePrefix(prefix);
				}
				if(attr.getTypePrefix().length()==0){
					attr.setTypePrefix(prefix);
				}
			}
			for(int cnt=0;cnt<elementList.size();cnt++){
				MispSchemaElement em=(MispSchemaElement)elementList.get(cnt);
				if(em.getNamePrefix().length()==0){
					em.setNamePrefix(prefix);
				}
				if(em.getTypePrefix().length()==0){
					em.setTypePrefix(prefix);
				}
			}
		}

		/**
		 * The duplicate scan compares raw names against every other complex type in the schema and
		 * skips its own slot by index. It relies on index matching list position; with blFirst
		 * false, each duplicate adds one message.
		 */
		public String validateName(boolean blFirst){
			String validate="";
			if(name.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.4")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkXsQName(name);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			for(int cnt=0;cnt<complexTypeList.size();cnt++){
				if (cnt != index){
					if(((MispSchemaComplexType) complexTypeList.get(cnt)).getName().equals(name)){
						validate+=MispSchemaMessages.getString("MispSchema.5")+CRLF;
					}
					if(validate.length()>0 && blFirst){
						return validate;
					}
				}
			}
			return validate;
		}
		/**
		 * An extension is optional. When present only its QName format is checked; it is not
		 * resolved.
		 */
		public String validateExtension(boolean blFirst){
			String validate="";
			if(extension.length()>0){
				validate+=chkXsQName(extension);
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		public String validateAttributeList(boolean blFirst){
			return MispSchemaUtil.validateList(attributeList, blFirst);
		}
		public String validateElementList(boolean blFirst){
			return MispSchemaUtil.validateList(elementList, blFirst);
		}
		public int getIndex() {
			return index;
		}
	
		public int getAttributeSize() {
			return attributeList.size();
		}
	
		public Object[] getAttributeArray() {
			return attributeList.toArray();
		}
	
		public MispSchemaAttribute getAttribute(int index) {
			return (MispSchemaAttribute) attributeList.get(index);
		}
	
		/**
		 * Compares the stored name field, not getName(), so a reference attribute matches on the
		 * name as written rather than the resolved one.
		 */
		public Object[] findAttributes(String name){
			List rc=new ArrayList();
			for (int cnt = 0; cnt < attributeList.size(); cnt++) {
				MispSchemaAttribute attr = (MispSchemaAttribute) attributeList.get(cnt);
				if (attr.name.equals(name)) {
					rc.add(attr);
				}
			}
			return rc.toArray();
		}
		
		/**
		 * Inserts at index when 0 <= index < size, then renumbers everything. Otherwise, including
		 * index == size or -1, it appends, and the preset index = size is already correct.
		 */
		public MispSchemaAttribute addAttribute(int index) {
			MispSchemaAttribute attr = new MispSchemaAttribute();
			attr.index = attributeList.size();
			attr.flgRoot = false;
			attr.parentCt = this;
			if (index >= 0 && index < attributeList.size()) {
				attributeList.add(index, attr);
				updateAttributeIndex(0);
			}else{
				attributeList.add(attr);
			}
			return attr;
		}
		
		/**
		 * Renumbers from index because every later attribute moved up one place.
		 */
		public void delAttribute(int index) {
			if (index < 0 || index >= attributeList.size()) {
				return;
			}
			attributeList.remove(index);
			updateAttributeIndex(index);
		}

		/**
		 * indexOf uses equals, which compares name, type and indexedFlg, so this removes the first
		 * equal attribute, not necessarily this object. Not found gives -1, which delAttribute
		 * ignores.
		 */
		public void delAttribute(MispSchemaAttribute attr) {
			delAttribute(attributeList.indexOf(attr));
		}

		/**
		 * Swaps the attribute with the one at oldIndex+delta rather than shifting the ones in
		 * between: in [a,b,c], moving a by 2 gives [c,b,a]. A target below 0 becomes 0. A target
		 * past the end is clamped to size and then fails the range test, so nothing moves. Lookup
		 * is equals-based.
		 */
		public void moveAttribute(MispSchemaAttribute attr,int delta) {
			int oldIndex=attributeList.indexOf(attr);
			if (oldIndex < 0 || oldIndex >= attributeList.size()) {
				return;
			}
			int newIndex=oldIndex+delta;
			if(newIndex<0){
				newIndex=0;
			}
			if(newIndex>attributeList.size()){
				newIndex=attributeList.size();
			}
			if(newIndex>=0&&newIndex<attributeList.size()){
				if(oldIndex!=newIndex){
					Object org=attributeList.get(newIndex);
					attributeList.set(newIndex, attr);
					attributeList.set(oldIndex, org);
					updateAttributeIndex(0);
				}
			}
		}
		private void updateAttributeIndex(int start) {
			if (start < 0) {
				start = 0;
			}
			for (int cnt = start; cnt < attributeList.size(); cnt++) {
				((MispSchemaAttribute) attributeList.get(cnt)).index = cnt;
			}
		}
	
		public int getElementSize() {
			return elementList.size();
		}
	
		public Object[] getElementArray() {
			return elementList.toArray();
		}
	
		public MispSchemaElement getElement(int index) {
			return (MispSchemaElement) elementList.get(index);
		}
	
		public Object[] findElements(String name){
			List rc=new ArrayList();
			for (int cnt = 0; cnt < elementList.size(); cnt++) {
				MispSchemaElement em = (MispSchemaElement) elementList.get(cnt);
				if (em.name.equals(name)) {
					rc.add(em);
				}
			}
			return rc.toArray();
		}
		
		/**
		 * Same insertion rules as addAttribute.
		 */
		public MispSchemaElement addElement(int index) {
			MispSchemaElement em = new MispSchemaElement();
			em.index = elementList.size();
			em.flgRoot = false;
			em.parentCt = this;
			if (index >= 0 && index < elementList.size()) {
				elementList.add(index, em);
				updateElementIndex(0);
			}else{
				elementList.add(em);
			}
			return em;
		}
		
		/**
		 * Same swap and clamping rules as moveAttribute, applied to child elements.
		 */
		public void moveElement(MispSchemaElement em,int delta) {
			int oldIndex=elementList.indexOf(em);
			if (oldIndex < 0 || oldIndex >= elementList.size()) {
				return;
			}
			int newIndex=oldIndex+delta;
			if(newIndex<0){
				newIndex=0;
			}
			if(newIndex>elementList.size()){
				newIndex=elementList.size();
			}
			if(newIndex>=0&&newIndex<elementList.size()){
				if(oldIndex!=newIndex){
					Object org=elementList.get(newIndex);
					elementList.set(newIndex, em);
					elementList.set(oldIndex, org);
					updateElementIndex(0);
				}
			}
		}
		
		/**
		 * Renumbers from index because every later element moved up one place.
		 */
		public void delElement(int index) {
			if (index < 0 || index >= elementList.size()) {
				return;
			}
			elementList.remove(index);
			updateElementIndex(index);
		}

		/**
		 * Equals-based lookup, as in delAttribute(MispSchemaAttribute): the first element equal in
		 * name, type, occurrences and indexedFlg is removed.
		 */
		public void delElement(MispSchemaElement em) {
			delElement(elementList.indexOf(em));
		}

		private void updateElementIndex(int start) {
			if (start < 0) {
				start = 0;
			}
			for (int cnt = start; cnt < elementList.size(); cnt++) {
				((MispSchemaElement) elementList.get(cnt)).index = cnt;
			}
		}
		/**
		 * Orders the result as inherited attributes, own attributes, inherited elements, own
		 * elements. If base B has attribute b1 and element e1, and this type has attribute t1 and
		 * element f1, all flags true gives [b1, t1, e1, f1]. Inherited parts recurse through the
		 * base's own extension; an extension name that does not resolve contributes nothing.
		 */
		public List getAttributeElementList(boolean flgExt,boolean flgNormal,boolean flgAttr,boolean flgEm){
			List attributeElementList = new ArrayList();
			MispSchemaComplexType extCt=null;
			if(extension.length()>0){
				extCt=findComplexTypeByName(extension);
			}
			if(flgExt && extCt!=null && flgAttr){
				attributeElementList.addAll(extCt.getAttributeElementList(true, true, true, false));
			}
			if(flgNormal && flgAttr){
				attributeElementList.addAll(this.attributeList);
			}
			if(flgExt && extCt!=null && flgEm){
				attributeElementList.addAll(extCt.getAttributeElementList(true, true, false, true));
			}
			if(flgNormal && flgEm){
				attributeElementList.addAll(this.elementList);
			}
			return attributeElementList;
		}
		public int getAttributeElementSize(boolean flgExt,boolean flgNormal,boolean flgAttr,boolean flgEm){
			return getAttributeElementList(flgExt, flgNormal, flgAttr, flgEm).size();
		}

		public String getExtension() {
			return extension;
		}
		public void setExtension(String extension) {
			this.extension = extension;
		}

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}

		public MispSchemaImport getIm() {
			return im;
		}
		
		public int getKind() {
			return kind;
		}
		/**
		 * Rewrites the type field of root elements and of every complex type's elements that
		 * exactly match the old name. It writes the field directly, so reference elements are
		 * changed too. Attribute types and extension names are outside these loops.
		 */
		public void setNameUpdateReference(String newName) {
			String oldName=name;

			this.name = newName;

			for(int cnti=0;cnti<rootElementList.size();cnti++){
				MispSchemaElement em=(MispSchemaElement)rootElementList.get(cnti);
				if(em.type.equals(oldName)){
					em.type=newName;
				}
			}
			for(int cnti=0;cnti<complexTypeList.size();cnti++){
				MispSchemaComplexType ct=(MispSchemaComplexType)complexTypeList.get(cnti);
				for(int cntj=0;cntj<ct.elementList.size();cntj++){
					MispSchemaElement em=(MispSchemaElement)ct.elementList.get(cntj);
					if(em.type.equals(oldName)){
						em.type=newName;
					}
				}
			}
		}
		public MispSchema getSchema() {
			return schema;
		}
		/**
		 * Copies name, extension, both member lists through MispSchemaUtil with the flag false,
		 * and filePath. im, kind, schema and index stay as the target already has them.
		 */
		public void copyTo(MispSchemaComplexType ct){
			ct.name=new String(name);
			ct.extension=new String(extension);
			ct.attributeList.clear();
			MispSchemaUtil.copyMispSchemaComplexTypeList(ct, attributeList,false);
			ct.elementList.clear();
			MispSchemaUtil.copyMispSchemaComplexTypeList(ct, elementList,false);
			ct.filePath=this.filePath;
		}
		/**
		 * Same as copyTo but passes true to MispSchemaUtil for both member lists.
		 */
		public void copyToWithoutRef(MispSchemaComplexType ct){
			ct.name=new String(name);
			ct.extension=new String(extension);
			ct.attributeList.clear();
			MispSchemaUtil.copyMispSchemaComplexTypeList(ct, attributeList,true);
			ct.elementList.clear();
			MispSchemaUtil.copyMispSchemaComplexTypeList(ct, elementList,true);
			ct.filePath=this.filePath;
		}

		/**
		 * Compares name, extension and both member lists in order; filePath, kind and im are
		 * ignored.
		 */
		public boolean equals(Object obj){
			if(obj==null){
				return false;
			}
			if(!(obj instanceof MispSchemaComplexType)){
				return false;
			}
			MispSchemaComplexType ct=(MispSchemaComplexType)obj;
			if(!ct.name.equals(name)){
				return false;
			}
			if(!ct.extension.equals(extension)){
				return false;
			}
			if(!MispSchemaUtil.equalsList(ct.attributeList,attributeList)){
				return false;
			}
			if(!MispSchemaUtil.equalsList(ct.elementList,elementList)){
				return false;
			}
			return true;
		}
		public String toString() {
			return indexStr(index+1) + ":" + name;
		}
	}

	/**
	 * When flgRef is set, name holds the name of a root attribute. The getters then resolve it on
	 * every call through findRefAttributeByName, and the setters ignore their arguments.
	 */
	public class MispSchemaAttribute implements Cloneable{
		boolean flgRoot;
		String name="";
		String type="";
		boolean flgRef=false;
		boolean indexedFlg=false;
		
		MispSchemaComplexType parentCt;

		private int index=-1;

		public String validate(boolean blFirst){
			String validate="";
			validate+=validateName(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=validateType(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}
		/**
		 * Requires parentCt, since duplicates are searched among the parent type's attributes;
		 * root attributes have none. The raw name is checked even for a reference.
		 */
		public String validateName(boolean blFirst){
			String validate="";
			if(name.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.6")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkXsQName(name);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			// Each sibling's resolved getName() is compared with this attribute's raw name,
			// skipping its own slot by index.
			for(int cnt=0;cnt<parentCt.attributeList.size();cnt++){
				if (cnt != index){
					if(((MispSchemaAttribute) parentCt.attributeList.get(cnt)).getName().equals(name)){
						validate+=MispSchemaMessages.getString("MispSchema.7")+CRLF;
					}
					if(validate.length()>0 && blFirst){
						return validate;
					}
				}
			}
			return validate;
		}
		/**
		 * Accepts only built-in types or types whose prefix is an imported namespace, through
		 * getAttributeTypeGrp.
		 */
		public String validateType(boolean blFirst){
			String validate="";
			if(type.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.8")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkXsQName(type);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			if(!isValidAttributeType(type)){
				validate+=MispSchemaMessages.getString("MispSchema.9")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}

		public int getIndex() {
			return index;
		}

		public boolean isFlgRef() {
			return flgRef;
		}
		public void setFlgRef(boolean flgRef) {
			this.flgRef = flgRef;
		}

		/**
		 * An unresolved reference gives "" instead of null.
		 */
		public String getName() {
			if(flgRef){
				MispSchemaAttribute attr=findRefAttributeByName(name);
				return attr!=null?attr.getName():"";
			}else{
				return name;
			}
		}
		/**
		 * Ignored while flgRef is set; clear the flag first to rename.
		 */
		public void setName(String name) {
			if(!flgRef){
				this.name = name;
			}
		}
		public String getNamePrefix() {
			if(flgRef){
				MispSchemaAttribute attr=findRefAttributeByName(name);
				return attr!=null?attr.getNamePrefix():"";
			}else{
				return getPrefix(name);
			}
		}
		public void setNamePrefix(String prefix) {
			if(!flgRef){
				this.name=setPrefix(this.name,prefix);
			}
		}

		public String getType() {
			if(flgRef){
				MispSchemaAttribute attr=findRefAttributeByName(name);
				return attr!=null?attr.getType():"";
			}else{
				return type;
			}
		}
		public void setType(String type) {
			if(!flgRef){
				this.type = type;
			}
		}
		public String getTypePrefix() {
			if(flgRef){
				MispSchemaAttribute attr=findRefAttributeByName(name);
				return attr!=null?attr.getTypePrefix():"";
			}else{
				return getPrefix(type);
			}
		}
		public void setTypePrefix(String prefix) {
			if(!flgRef){
				this.type=setPrefix(this.type,prefix);
			}
		}
		
		public boolean isIndexedFlg() {
			return indexedFlg;
		}
		public void setIndexedFlg(boolean indexedFlg) {
			this.indexedFlg = indexedFlg;
		}
		/**
		 * Copies raw fields, so a reference stays a reference. parentCt and index are not copied.
		 */
		public void copyTo(MispSchemaAttribute attr){
			attr.flgRef=this.flgRef;
			attr.name=this.name;
			attr.type=this.type;
			attr.flgRoot=this.flgRoot;
			attr.indexedFlg=this.indexedFlg;
		}
		/**
		 * Turns a reference into a concrete attribute holding the resolved name and type; an
		 * unresolved reference gives empty strings.
		 */
		public void copyToWithoutRef(MispSchemaAttribute attr){
			attr.flgRef=false;
			attr.name=new String(getName());
			attr.type=new String(getType());
			attr.flgRoot=this.flgRoot;
			attr.indexedFlg=this.indexedFlg;
		}
		/**
		 * Compares raw name, type and indexedFlg; flgRef and flgRoot are ignored.
		 */
		public boolean equals(Object obj){
			if(obj==null){
				return false;
			}
			if(!(obj instanceof MispSchemaAttribute)){
				return false;
			}
			MispSchemaAttribute attr=(MispSchemaAttribute)obj;
			if(!attr.name.equals(name)){
				return false;
			}
			if(!attr.type.equals(type)){
				return false;
			}
			if(attr.indexedFlg!=indexedFlg){
				return false;
			}
			return true;
		}
		public String toString() {
			return name+ "/" + type;
		}
		public MispSchemaComplexType getParentCt() {
			return parentCt;
		}
	}

	/**
	 * minOccurs and maxOccurs are kept as strings, both "1" by default, and maxOccurs may be the
	 * literal "unbounded". flgFeature marks the constructor's root element 0.
	 */
	public class MispSchemaElement implements Cloneable{
		boolean flgRoot=false;
		boolean flgFeature=false;
		String name="";
		String type="";
		String minOccurs="1";
		String maxOccurs="1";
		boolean indexedFlg=false;
		
		MispSchemaComplexType parentCt;
		boolean flgRef=false;
		
		private int index=-1;

		/**
		 * Runs name, type, minOccurs and maxOccurs checks in that order.
		 */
		public String validate(boolean blFirst){
			String validate="";
			validate+=validateName(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=validateType(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=validateMinOccurs(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=validateMaxOccurs(blFirst);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}
		/**
		 * The feature element follows its own rules: a plain NCName with no duplicate check.
		 */
		public String validateName(boolean blFirst){
			String validate="";
			if(flgFeature){
				validate=validateFeatureTypeElementName(blFirst);
			}else{
				if(name.length()<=0){
					validate+=MispSchemaMessages.getString("MispSchema.11")+CRLF;
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
				validate+=chkXsQName(name);
				if(validate.length()>0 && blFirst){
					return validate;
				}
				// Skips itself by position among its siblings: parentCt's elements, or the root
				// elements for a root element, which has no parentCt.
				List siblingList=(parentCt!=null)?parentCt.elementList:rootElementList;
				for(int cnt=0;cnt<siblingList.size();cnt++){
					if (cnt != index){
						if(((MispSchemaElement) siblingList.get(cnt)).getName().equals(name)){
							validate+=MispSchemaMessages.getString("MispSchema.12")+CRLF;
						}
						if(validate.length()>0 && blFirst){
							return validate;
						}
					}
				}
			}
			return validate;
		}
		/**
		 * Rejects a type equal to the parent type's raw name, since that type would contain itself
		 * directly, then requires getElementTypeGrp to recognise the type.
		 */
		public String validateType(boolean blFirst){
			String validate="";
			if(flgFeature){
				validate=validateFeatureTypeElementType(blFirst);
			}else{
				if(type.length()<=0){
					validate+=MispSchemaMessages.getString("MispSchema.13")+CRLF;
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
				validate+=chkXsQName(type);
				if(validate.length()>0 && blFirst){
					return validate;
				}
				if(parentCt!=null && type.equals(parentCt.name)){
					validate+=MispSchemaMessages.getString("MispSchema.14")+CRLF;
					if(validate.length()>0 && blFirst){
						return validate;
					}
				}
				if(!isValidElementType(type)){
					validate+=MispSchemaMessages.getString("MispSchema.15")+CRLF;
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		/**
		 * With FLG_FEATURETYPE_MUST true the name is required and must be an NCName, so a prefixed
		 * name fails. When false, an empty name passes both checks.
		 */
		private String validateFeatureTypeElementName(boolean blFirst){
			String validate="";
			if(FLG_FEATURETYPE_MUST){
				if(name.length()<=0){
					validate+=MispSchemaMessages.getString("MispSchema.16")+CRLF;
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			if(FLG_FEATURETYPE_MUST || name.length()>0){
				validate+=chkXsNCName(name);
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		/**
		 * The type must name a complex type, internal or external; a built-in type fails with
		 * MispSchema.18.
		 */
		private String validateFeatureTypeElementType(boolean blFirst){
			String validate="";
			if(FLG_FEATURETYPE_MUST || name.length()>0){
				if(type.length()<=0){
					validate+=MispSchemaMessages.getString("MispSchema.17")+CRLF;
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
				validate+=chkXsQName(type);
				if(validate.length()>0 && blFirst){
					return validate;
				}
				if(!isValidFeatureElementType(type)){
					validate+=MispSchemaMessages.getString("MispSchema.18")+CRLF;
				}
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		/**
		 * Also reports an empty name, with key MispSchema.6, before checking that minOccurs is
		 * digits only.
		 */
		public String validateMinOccurs(boolean blFirst){
			String validate="";
			if(name.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.6")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			validate+=chkNum(minOccurs);
			if(validate.length()>0 && blFirst){
				return validate;
			}
			return validate;
		}
		/**
		 * "unbounded" is accepted exactly as written, case-sensitive; anything else must be
		 * digits.
		 */
		public String validateMaxOccurs(boolean blFirst){
			String validate="";
			if(name.length()<=0){
				validate+=MispSchemaMessages.getString("MispSchema.6")+CRLF;
			}
			if(validate.length()>0 && blFirst){
				return validate;
			}
			if(!maxOccurs.equals("unbounded")){
				validate+=chkNum(maxOccurs);
				if(validate.length()>0 && blFirst){
					return validate;
				}
			}
			return validate;
		}
		
		public int getIndex() {
			return index;
		}
		
		public boolean isFlgRef() {
			return flgRef;
		}
		public void setFlgRef(boolean flgRef) {
			this.flgRef = flgRef;
		}
		/**
		 * Resolution goes through findRefElementByName on every call; an unresolved reference
		 * gives "".
		 */
		public String getName() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getName():"";
			}else{
				return name;
			}
		}
		public void setName(String name) {
			if(!flgRef){
				this.name = name;
			}
		}
		public String getNamePrefix() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getNamePrefix():"";
			}else{
				return getPrefix(name);
			}
		}
		public void setNamePrefix(String prefix) {
			if(!flgRef){
				this.name=setPrefix(this.name,prefix);
			}
		}

		public String getType() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getType():"";
			}else{
				return type;
			}
		}

		// Attached-file elements are written as plain strings in the XSD.
		public String getXsdType() {
			String type=getType();
			if(type!=null && type.equals("misp:attachedFileType")){
				type="xsd:string";
			}
			return type;
		}
		public void setType(String type) {
			if(!flgRef){
				this.type = type;
			}
		}
		public String getTypePrefix() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getTypePrefix():"";
			}else{
				return getPrefix(type);
			}
		}
		public void setTypePrefix(String prefix) {
			if(!flgRef){
				this.type=setPrefix(this.type,prefix);
			}
		}
		
		public String getMaxOccurs() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getMaxOccurs():"";
			}else{
				return maxOccurs;
			}
		}
		/**
		 * "unbounded", non-numeric text, a value too large for an int such as "99999999999", and
		 * an unresolved reference all give -1.
		 */
		public int getMaxOccursVal() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getMaxOccursVal():-1;
			}else{
				try{
					return Integer.parseInt(maxOccurs);
				}catch(Exception e){
					return -1;
				}
			}
		}
		public void setMaxOccurs(String maxOccurs) {
			if(!flgRef){
				this.maxOccurs = maxOccurs;
			}
		}
		public String getMinOccurs() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getMinOccurs():"";
			}else{
				return minOccurs;
			}
		}
		/**
		 * Same fallback to -1 as getMaxOccursVal.
		 */
		public int getMinOccursVal() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.getMinOccursVal():-1;
			}else{
				try{
					return Integer.parseInt(minOccurs);
				}catch(Exception e){
					return -1;
				}
			}
		}
		public void setMinOccurs(String minOccurs) {
			if(!flgRef){
				this.minOccurs = minOccurs;
			}
		}
		/**
		 * For a reference, the referenced root element's flag is returned, and false when it
		 * cannot be found.
		 */
		public boolean isIndexedFlg() {
			if(flgRef){
				MispSchemaElement em=findRefElementByName(name);
				return em!=null?em.isIndexedFlg():false;
			}else{
				return indexedFlg;
			}
		}
		public void setIndexedFlg(boolean indexedFlg) {
			if(!flgRef){
				this.indexedFlg = indexedFlg;
			}
		}
		/**
		 * Copies raw fields, except indexedFlg, which comes through isIndexedFlg, so for a
		 * reference the referenced element's flag is copied. parentCt and index are not copied.
		 */
		public void copyTo(MispSchemaElement em){
			em.flgRef=flgRef;
			em.name=name;
			em.type=type;
			em.maxOccurs=maxOccurs;
			em.minOccurs=minOccurs;
			em.flgRoot=flgRoot;
			em.flgFeature=flgFeature;
			em.indexedFlg=isIndexedFlg();
		}
		/**
		 * Resolves every value, so the copy no longer depends on the referenced root element;
		 * unresolved values become "".
		 */
		public void copyToWithoutRef(MispSchemaElement em){
			em.flgRef=false;
			em.name=new String(getName());
			em.type=new String(getType());
			em.maxOccurs=new String(getMaxOccurs());
			em.minOccurs=new String(getMinOccurs());
			em.flgRoot=flgRoot;
			em.flgFeature=flgFeature;
			em.indexedFlg=isIndexedFlg();
		}
		/**
		 * Compares raw name, type, occurrences and indexedFlg; flgRef, flgRoot and flgFeature are
		 * ignored.
		 */
		public boolean equals(Object obj){
			if(obj==null){
				return false;
			}
			if(!(obj instanceof MispSchemaElement)){
				return false;
			}
			MispSchemaElement em=(MispSchemaElement)obj;
			if(!em.name.equals(name)){
				return false;
			}
			if(!em.type.equals(type)){
				return false;
			}
			if(!em.maxOccurs.equals(maxOccurs)){
				return false;
			}
			if(!em.minOccurs.equals(minOccurs)){
				return false;
			}
			if(em.indexedFlg!=indexedFlg){
				return false;
			}
			return true;
		}
		public String toString() {
			return name+ "/" + type;
		}

		/**
		 * Uses the stored type field rather than getType(). Returns null for built-in,
		 * imported-other or unknown types.
		 */
		public MispSchemaComplexType findComplexType() {
			int grp=getElementTypeGrp(type);
			if (grp==GRP_COMPLEX_INTERNAL
			|| grp==GRP_COMPLEX_EXTERNAL) {
				return findComplexTypeByName(this.type);
			} else {
				return null;
			}
		}

		public MispSchemaComplexType getParentCt() {
			return parentCt;
		}
	}
}
