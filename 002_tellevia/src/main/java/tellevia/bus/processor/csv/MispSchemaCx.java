/*
 * Keeps an ordered list of CSV output columns and checks each one against an XML schema. Each
 * column pairs an output name with an xpath. parserXpath splits that xpath into intermediate tags
 * and a final element or attribute. getXpathType and getXpathRef then walk those tags from the
 * feature element's complex type, checking positions and type groups, and resolve the last step.
 * Columns are non-static inner objects, so they read the enclosing instance's schema and column
 * list: validateName compares against sibling columns, and setSchemaSync retargets every column at
 * once. The outer methods keep each column's index equal to its list position after an insert,
 * removal or move.
 */
package tellevia.bus.processor.csv;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * csvx 構造の管理
 * MispSchemaCx<-----MispSchemaCxColumn
 */
public class MispSchemaCx {

    /**
     * Every column's xpath is resolved against this schema; columns reach it through the enclosing
     * instance rather than holding their own reference.
     */
    MispSchema schema;
    /**
     * The list order is the CSV column order that getCsvHeader writes, and each entry's index
     * field is kept equal to its position here.
     */
    List csvxColumnList; //CSVXカラム情報(MispSchemaCxColumn)の一覧

    /**
     * Starts with a new, empty schema, so getXpathType needs a feature element to be set on it
     * before any column can resolve.
     */
    public MispSchemaCx() {
        csvxColumnList = new ArrayList();
        schema = new MispSchema();
    }

    /**
     * Stores the given schema reference as it is, so later changes to that object are seen by
     * every column.
     */
    public MispSchemaCx(MispSchema schema){
        csvxColumnList = new ArrayList();
        this.schema = schema; 
    }

    /**
     * CSV変換カラム
     */
    public class MispSchemaCxColumn implements Cloneable {

        private String xpath = "";//xpath属性
        private String name = "";//出力カラム名
        /**
         * -1 until addCxColumn places the column; after that only the outer class's renumbering
         * changes it, because there is no setter.
         */
        private int index = -1; //リスト位置

         //XPath区分
        public static final int XPATH_INTERNAL = 0; //内部項目
        /**
         * getXpathType turns this value into XPATH_ERROR before returning, so its callers only
         * ever receive XPATH_INTERNAL or XPATH_ERROR.
         */
        public static final int XPATH_UNKNOWN = 2; //取得不能項目
        public static final int XPATH_ERROR = 3; //エラー

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getXpath() {
            return xpath;
        }

        /**
         * xpath属性を取得
         * @param prefix 接頭辞
         * @return xpath属性（指定した接頭辞の形式）
         */
        public String getFullXpath(String prefix) {
            // Unprefixed element names get the given prefix, and positions above 0 are written in
            // brackets. With xpath "a/b[2]/@c" and prefix "p", the result is "p:a/p:b[2]/@c".
            String fullPath = "";
            XpathDetail def = parserXpath();
            for (int cnt = 0; cnt < def.tagDefList.size(); cnt++) {
                XmlTagDef tagDef = (XmlTagDef) def.tagDefList.get(cnt);
                String name = tagDef.name;
                // A name with no colon, or with a colon in the first position, gets the prefix;
                // only a name with text before its colon is treated as already qualified.
                if (name.indexOf(':') <= 0) {
                    name = prefix + ":" + name;
                }
                // A position of 0 means no bracket was written, and an explicit "[0]" also parses
                // to 0, so it is dropped here.
                if (tagDef.index > 0) {
                    name = name + "[" + tagDef.index + "]";
                }
                // Every intermediate tag ends with "/", so the final name can be appended
                // directly.
                fullPath = fullPath + name + "/";
            }
            String name = def.name;
            // attributes are unqualified, as the CSV to XML stylesheet writes them
            if (name.indexOf(':') <= 0 && !def.blAttr) {
                name = prefix + ":" + name;
            }
            if (def.blAttr) {
                //属性
                fullPath = fullPath + "@" + name;
            } else {
                fullPath = fullPath + name;
            }
            // The position is appended even after an attribute, so "@c[2]" comes back as "@c[2]".
            if (def.index > 0) {
                fullPath = fullPath + "[" + def.index + "]";
            }
            return fullPath;
        }

        public void setXpath(String xpath) {
            this.xpath = xpath;
        }


        /**
         * Only xpath and name are copied; the target keeps its own index, which reflects its own
         * list position.
         */
        public void copyTo(MispSchemaCxColumn column){
            column.xpath = new String(xpath);
            column.name = new String(name);
        }

        public int getIndex() {
            return index;
        }


        /**
         * スキーマの妥当性確認
         * @param blFirst true:1件で終了
         * @return エラーメッセージ
         */
        public String validate(boolean blFirst) {
            // Messages are concatenated, so with blFirst false one result can hold both the xpath
            // message and the name messages.
            String validate = "";
            validate = validate + validateXpath(blFirst);
            // With blFirst true, an xpath problem stops here and the duplicate-name check is
            // skipped.
            if ((validate.length() > 0) && blFirst) {
                return validate;
            }
            validate = validate + validateName(blFirst);
            if ((validate.length() > 0) && blFirst) {
                return validate;
            }
            return validate;
        }

       
        public class XpathTagDef{
            private String name;
            private int index = 0;

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }


        /**
         * One intermediate step of a parsed xpath; index 0 means no bracketed position was given.
         */
        public class XmlTagDef{
            private String name; //タグ名
            private int index = 0; //タグ位置
            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }
            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
            
        }

        public class XpathDef{
            private String name = ""; //属性名
            private boolean blAttr = false; //属性有無
            private int index = 0; //タグ位置
            private List tagDefList = new ArrayList(); //タグ定義一覧（XmlTagDef）
            public boolean isBlAttr() {
                return blAttr;
            }

            public int getIndex() {
                return index;
            }

            public String getName() {
                return name;
            }

            public List getTagDefList() {
                return tagDefList;
            }
            
        }

        /**
         * Result of parserXpath: tagDefList holds every step except the last, and name, blAttr and
         * index describe that last step.
         */
        public class XpathDetail{
            private String name = ""; //最後の要素名（属性名又はタグ名）
            private boolean blAttr = false; //属性有無
            private int index = 0; //タグ位置
            private List tagDefList = new ArrayList(); //タグ定義一覧（XmlTagDef）
            public boolean isBlAttr() {
                return blAttr;
            }

            public int getIndex() {
                return index;
            }

            public String getName() {
                return name;
            }

            public List getTagDefList() {
                return tagDefList;
            }
            
        }


        /**
         * xpath属性を解析
         * @return 解析結果
         * @see  XpathDetail
         */
        public XpathDetail parserXpath() {
            XpathDetail def = new XpathDetail();
            // String.split drops trailing empty strings but keeps a leading one, so "/a/b"
            // produces an empty-named first tag. An empty xpath yields one empty last step with no
            // tags. "a/b[2]/@c" gives tags a(0) and b(2), then last name c with blAttr true.
            String[] pathList = this.xpath.split("/");
            for (int cnt = 0; cnt < pathList.length; cnt++) {
                String name = pathList[cnt];
                int tagIndex = 0;
                // Only a trailing run of digits in brackets counts as a position; "b[x]" stays a
                // whole name. Because the group is greedy, "a[1][2]" gives name "a[1]" and
                // position 2.
                Pattern pattern = Pattern.compile("^(.*)\\[([0-9]+)\\]$");
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    name = matcher.group(1);
                    // A digit run too large for an int makes parseInt throw NumberFormatException
                    // out of this method.
                    tagIndex = Integer.parseInt(matcher.group(2));
                }
                // The last step is not added to tagDefList; it fills the detail's own fields
                // instead.
                if (cnt == (pathList.length - 1)) {
                    //最後の要素（属性又はタグ）
                    def.blAttr = name.startsWith("@");
                    if (def.blAttr) {
                        //属性
                        def.name = name.substring(1);
                    } else {
                        def.name = name;
                    }
                    def.index = tagIndex;
                } else {
                    XmlTagDef tagDef = new XmlTagDef();
                    def.tagDefList.add(tagDef);
                    tagDef.name = name;
                    tagDef.index = tagIndex;
                }
            }
            return def;
        }
        /**
         * xpath検証結果を保持する変数
         *  getXpathType呼出時に初期化され、エラーが有れば文字列が設定される。
         */
        String lastXpathError = "";
        /**
         * xpath解析
         * @return xpath区分
         * @see  XPATH_INTERNAL,XPATH_UNKNOWN,XPATH_ERROR
         */
        public int getXpathType() {
            // Starts as UNKNOWN; only a successful lookup of the final attribute or element sets
            // INTERNAL, and every failed check sets ERROR with a message key.
            int xpathType = XPATH_UNKNOWN;
            lastXpathError = "";
            XpathDetail def = parserXpath();
            // The walk starts at the complex type of the schema's feature element, so the xpath is
            // relative to that element and does not name it.
            MispSchema.MispSchemaComplexType ft = schema.findComplexTypeByName(
                    schema.getFeatureElement().getType());
            
            MispSchema.MispSchemaComplexType ct = ft;
            for (int cnt = 0; cnt < def.tagDefList.size(); cnt++) {
                XmlTagDef tagDef = (XmlTagDef) def.tagDefList.get(cnt);
                // When several elements share the name, only the first one returned is checked.
                Object[] elements = ct.findElements(tagDef.name);
                if ((elements == null) || (elements.length < 1)) {
                    //タグは見つからない
                    xpathType = XPATH_ERROR;
                    lastXpathError =
                                 MispSchemaMessages.getString("MispSchemaCx.15");
                    break;
                } else {
                     MispSchema.MispSchemaElement element = 
                             (MispSchema.MispSchemaElement) elements[0];
                        // A repeatable element (maxOccurs not 1) needs a position of at least 1,
                        // and when maxOccurs is positive the position may not exceed it. With
                        // maxOccurs 3, "b[2]" passes, while "b[4]" or a bare "b" gets
                        // MispSchemaCx.13; a maxOccurs of 0 or less skips the upper check.
                        if (element.getMaxOccursVal() != 1) {
                            //複数利用
                            if(tagDef.index < 1){
                                //0 以下は指定出来ない
                                xpathType = XPATH_ERROR;
                                lastXpathError = 
                                         MispSchemaMessages.getString("MispSchemaCx.13");
                                break;
                            } else{
                                if(element.getMaxOccursVal()>0){
                                    if(tagDef.index > element.getMaxOccursVal()){
                                        //Max値設定あり、範囲外→エラー（範囲内なら処理継続）
                                        xpathType = XPATH_ERROR;
                                        lastXpathError = 
                                             MispSchemaMessages.getString("MispSchemaCx.13");
                                        break;
                                    }
                                }
                            }
                        } else {
                            //単一利用のタグ（位置指定不可）
                            if (tagDef.index != 0) {
                                xpathType = XPATH_ERROR;
                                lastXpathError =
                                     MispSchemaMessages.getString("MispSchemaCx.14");
                                break;
                            }
                        }
                        
                        //要素型（2,3:複合型）
                        int typeGrp = schema.getElementTypeGrp(element.getType());
                        // An intermediate tag must be of a complex type group, so that there is a
                        // complex type to descend into.
                        if (typeGrp != MispSchema.GRP_COMPLEX_INTERNAL &&
                                typeGrp != MispSchema.GRP_COMPLEX_EXTERNAL) {
                            xpathType = XPATH_ERROR;
                            lastXpathError = 
                                         MispSchemaMessages.getString("MispSchemaCx.16");
                            break;
                        }
                        //次のタグ定義
                        ct = schema.findComplexTypeByName(element.getType());
                        if (ct == null) {
                            xpathType = XPATH_ERROR;
                            lastXpathError = 
                                         MispSchemaMessages.getString("MispSchemaCx.15");
                            break;
                        }
                        
                    }
               
                
            }
            // ct is now the type of the last intermediate tag, or the feature type when the xpath
            // has no intermediate tags.
            if (xpathType != XPATH_ERROR) {
                // 属性、要素チェック
                // 属性か要素なら内部項目
                if (def.blAttr) {
                    // A missing attribute leaves the type UNKNOWN, which the final step converts
                    // into an error with MispSchemaCx.15.
                    Object[] attrs = ct.findAttributes(def.name);
                    if ((attrs == null) || (attrs.length < 1)) {
                        //属性無し
                    } else {
                        xpathType = XPATH_INTERNAL;
                    }
                } else {
                    // The final element gets the same position rules as intermediate tags, but
                    // sets no break, so the type-group check below is guarded by the ERROR test
                    // instead.
                    Object[] elements = ct.findElements(def.name);
                    if ((elements == null) || (elements.length < 1)) {
                        //タグ無し
                    } else {
                        MispSchema.MispSchemaElement element =
                             (MispSchema.MispSchemaElement) elements[0];
                        if (element.getMaxOccursVal() != 1) {
                            //複数利用
                            if(def.index < 1){
                                //0 以下は指定出来ない
                                xpathType = XPATH_ERROR;
                                lastXpathError = 
                                         MispSchemaMessages.getString("MispSchemaCx.13");
                            } else{
                                if(element.getMaxOccursVal()>0){
                                    if(def.index > element.getMaxOccursVal()){
                                        //Max値設定あり、範囲外→エラー（範囲内なら処理継続）
                                        xpathType = XPATH_ERROR;
                                        lastXpathError = 
                                             MispSchemaMessages.getString("MispSchemaCx.13");
                                    }
                                }
                            }
                        } else {
                            //単一利用のタグ（位置指定不可）
                            if (def.index != 0) {
                                xpathType = XPATH_ERROR;
                                lastXpathError =
                                     MispSchemaMessages.getString("MispSchemaCx.14");
                            }
                        }
                        if (xpathType != XPATH_ERROR) {
                        //要素型（2,3:複合型）
                        int typeGrp = schema.getElementTypeGrp(element.getType());
                        // The last element must be the opposite: a non-complex type. A complex type
                        // element here is an error with no message set, so validateXpath falls
                        // back to its generic text.
                        if (typeGrp != MispSchema.GRP_COMPLEX_INTERNAL &&
                                typeGrp != MispSchema.GRP_COMPLEX_EXTERNAL) {
                            xpathType = XPATH_INTERNAL;
                        } else {
                            xpathType = XPATH_ERROR;
                        }
                        }
                    }
                }
            }
            // Covers an unmatched final attribute or element, so no xpath leaves this method as
            // UNKNOWN.
            if (xpathType == XPATH_UNKNOWN) {
                //未解析項目はエラー扱いとする。
                xpathType = XPATH_ERROR;
                this.lastXpathError = MispSchemaMessages.getString("MispSchemaCx.15");
            }
            return xpathType;
        }

        /**
         * xpath判定
         * @return xpath定義（属性又は要素定義）
         */
        public Object getXpathRef() {
            // Repeats the walk and checks of getXpathType but records no messages, and returns the
            // matched schema object instead of a type code.
            Object ref = null;
            int xpathType = XPATH_UNKNOWN;
            XpathDetail def = parserXpath();
            MispSchema.MispSchemaComplexType ft = schema.findComplexTypeByName(
                    schema.getFeatureElement().getType());
            MispSchema.MispSchemaComplexType ct = ft;
            for (int cnt = 0; cnt < def.tagDefList.size(); cnt++) {
                XmlTagDef tagDef = (XmlTagDef) def.tagDefList.get(cnt);
                // As in getXpathType, only the first matching element is followed.
                Object[] elements = ct.findElements(tagDef.name);
                if ((elements == null) || (elements.length < 1)) {
                    //タグは見つからない
                    xpathType = XPATH_ERROR;
                    break;
                } else {
                    MispSchema.MispSchemaElement element =
                            (MispSchema.MispSchemaElement) elements[0];
                    if (element.getMaxOccursVal() != 1) {
                            //複数利用
                            if(tagDef.index < 1){
                                //0 以下は指定出来ない
                                xpathType = XPATH_ERROR;
                                break;
                            } else{
                                if(element.getMaxOccursVal()>0){
                                    if(tagDef.index > element.getMaxOccursVal()){
                                        //Max値設定あり、範囲外→エラー（範囲内なら処理継続）
                                        xpathType = XPATH_ERROR;
                                        break;
                                    }
                                }
                            }
                        } else {
                            //単一利用のタグ（位置指定不可）
                            if (tagDef.index != 0) {
                                xpathType = XPATH_ERROR;
                                break;
                            }
                        }
                        //要素型（2,3:複合型）
                        int typeGrp = schema.getElementTypeGrp(element.getType());
                        if (typeGrp != MispSchema.GRP_COMPLEX_INTERNAL &&
                                typeGrp != MispSchema.GRP_COMPLEX_EXTERNAL) {
                            xpathType = XPATH_ERROR;
                            break;
                        }
                        //次のタグ定義
                        ct = schema.findComplexTypeByName(element.getType());
                        // A type name with no complex type behind it ends the walk, which then
                        // yields null.
                        if (ct == null) {
                            xpathType = XPATH_ERROR;
                            break;
                        }
                    }
                
            }
            // From here the final step is looked up in ct, the type reached by the walk.
            if (xpathType != XPATH_ERROR) {
                // 属性、要素チェック
                // 属性か要素なら内部項目
                if (def.blAttr) {
                    Object[] attrs = ct.findAttributes(def.name);
                    if ((attrs == null) || (attrs.length < 1)) {
                        //属性無し
                    } else {
                        ref = attrs[0];
                    }
                } else {
                    Object[] elements = ct.findElements(def.name);
                    if ((elements == null) || (elements.length < 1)) {
                        //タグ無し
                    } else {
                        MispSchema.MispSchemaElement element =
                                (MispSchema.MispSchemaElement) elements[0];
                        if (element.getMaxOccursVal() != 1) {
                            //複数利用
                            if(def.index < 1){
                                //0 以下は指定出来ない
                                xpathType = XPATH_ERROR;
                            } else{
                                if(element.getMaxOccursVal()>0){
                                    if(def.index > element.getMaxOccursVal()){
                                        //Max値設定あり、範囲外→エラー（範囲内なら処理継続）
                                        xpathType = XPATH_ERROR;
                                    }
                                }
                            }
                        } else {
                            //単一利用のタグ（位置指定不可）
                            if (def.index != 0) {
                                xpathType = XPATH_ERROR;
                            }
                        }
                        if (xpathType != XPATH_ERROR) {
                            //要素型（2,3:複合型）
                            int typeGrp = schema.getElementTypeGrp(element.getType());
                            if (typeGrp != MispSchema.GRP_COMPLEX_INTERNAL &&
                                typeGrp != MispSchema.GRP_COMPLEX_EXTERNAL) {
                                xpathType = XPATH_INTERNAL;
                                ref = element;
                            } else {
                                xpathType = XPATH_ERROR;
                            }
                        }
                    }
                }
            }
            if (xpathType == XPATH_UNKNOWN) {
                //未解析項目は拡張が無ければエラー扱いとする。
                if (ft.getExtension().length()>0){
                    //拡張解析を許可
                }else{
                    xpathType = XPATH_ERROR;
                }
                
            }
            // Any failed check discards a reference found earlier, so null is the only result on
            // error.
            if (xpathType == XPATH_ERROR) {
                ref = null;
            }
            return ref;
        }


        /**
         * Xpath検証
         * @param blFirst true:１件のみをチェック
         * @return チェック結果（エラーメッセージ）
         */
        public String validateXpath(boolean blFirst) {
            String validate = "";
            // getXpathType clears lastXpathError first, so the message read below belongs to this
            // call and not to an earlier one.
            int type = this.getXpathType();
            if (type == XPATH_ERROR) {
                    if(this.lastXpathError.length()<=0){
                        //エラーメッセージが無い場合の汎用メッセージ
                        validate = MispSchemaMessages.getString("MispSchemaCx.3");
                    }else{
                        validate = this.lastXpathError;
                    }
            }
            return validate;
        }


        /**
         * 同一出力名
         * @param blFirst true:１件のみをチェック
         * @return チェック結果（エラーメッセージ）
         */
        public String validateName(boolean blFirst) {
            // Compares this column's name with every other column in the enclosing list and adds
            // one message per match. Two other columns named like this one give the message twice,
            // and equal empty default names also count as duplicates.
            String validate = "";
            for (int cnt = 0; cnt < csvxColumnList.size(); cnt++) {
                MispSchemaCxColumn col = (MispSchemaCxColumn) csvxColumnList.get(cnt);
                // Identity comparison skips only this object; a separate column with the same name
                // is still reported.
                if (this == col) {
                    //自身
                    continue;
                }
                if (this.getName().equals(col.getName())) {
                    validate = validate +
                            MispSchemaMessages.getString("MispSchemaCx.4");
                }
            }
            return validate;
        }
    }

    public MispSchema getSchema() {
        return schema;
    }


    public int getCxColumnSize(){
        return this.csvxColumnList.size();
    }

    /**
     * Returns a fresh array, so changing it does not change the list.
     */
    public Object[] getCxColumnArray(){
        return this.csvxColumnList.toArray();
    }

    /**
     * CSVX項目を取得
     * @param index リスト位置
     * @return   CSVX項目
     */
    public MispSchemaCxColumn getCxColumn(int index){
        // An index outside the list makes List.get throw IndexOutOfBoundsException.
        return (MispSchemaCxColumn)this.csvxColumnList.get(index);
    }


    /**
     * CSVX項目を検索（名称で一致）
     * @param name 属性名
     * @return 該当項目リスト ない場合は空のリストを返す。
     */
    public Object[] findCxColumns(String name) {
        // Exact, case-sensitive match on the output name; returns an empty array, not null, when
        // nothing matches.
        List rc = new ArrayList();
        for (int cnt = 0; cnt < csvxColumnList.size(); cnt++) {
            MispSchemaCxColumn attr = (MispSchemaCxColumn) csvxColumnList.get(cnt);
            if (attr.name.equals(name)) {
                rc.add(attr);
            }
        }
        return rc.toArray();
    }

    /**
     *　項目を追加する
     * @param index リスト位置 （範囲外の場合は末尾）
     * @return 追加された項目
     */
    public MispSchemaCxColumn addCxColumn(int index) {
        // An index that is negative or not below the current size appends. Inserting at size-1
        // puts the new column before the current last one; for example, with three columns, index
        // 2 shifts the old third column to position 3.
        MispSchemaCxColumn attr = new MispSchemaCxColumn();
        // Correct for an append; for an insert it is overwritten when the whole list is renumbered
        // below.
        attr.index = csvxColumnList.size();
        if((index<0)||(index>=csvxColumnList.size())){
            csvxColumnList.add(attr);
        } else{
            csvxColumnList.add(index, attr);
            // An insert shifts every later column, so the list is renumbered from the start.
            this.updateCxColumnIndex(0);
        }
        return attr;
    }

    /**
     *　項目を削除する
     * @param index リスト位置
     */
    public void delCxColumn(int index) {
        // An invalid index is ignored, so removal of a column not in the list is a no-op.
        if ((index >= 0) && (index < csvxColumnList.size())) {
            //有効なリスト位置
            csvxColumnList.remove(index);
            // Columns before the removed position keep their index, so renumbering starts at the
            // removed position.
            this.updateCxColumnIndex(index);
        }
    }

    /**
     * 項目を削除する
     * @param attr 削除項目
     */
    public void delCxColumn(MispSchemaCxColumn attr) {
        // Columns do not override equals, so indexOf finds this exact object; a column not in the
        // list gives -1 and nothing is removed.
        delCxColumn(csvxColumnList.indexOf(attr));
    }

    /**
     * 項目を並び替え表示順を変更する
     * @param attr 変更項目
     * @param delta +/- +の場合は大きい表示位置（末尾）、-は小さい表示位置(先頭)に移動させる。
     */
    public void moveCxColumn(MispSchemaCxColumn attr, int delta) {
        // Moving swaps two columns rather than shifting the ones between them; in [A,B,C], moving
        // A by +2 gives [C,B,A].
        int oldIndex = csvxColumnList.indexOf(attr);
        if ((oldIndex >= 0) && (oldIndex < csvxColumnList.size())) {
            //有効なリスト位置
            int newIndex = oldIndex + delta;
            if (newIndex < 0) {
                newIndex = 0;
            }
            // A target past the end is clamped to size, which the next check rejects. In [A,B,C],
            // moving C by +1 changes nothing, while moving C by -5 clamps to 0 and swaps it with
            // A.
            if (newIndex > csvxColumnList.size()) {
                newIndex = csvxColumnList.size();
            }
            if ((newIndex >= 0) && (newIndex < csvxColumnList.size())) {
                if (oldIndex != newIndex) {
                    //リストの入れ替え
                    Object org = csvxColumnList.get(newIndex);
                    csvxColumnList.set(newIndex, attr);
                    csvxColumnList.set(oldIndex, org);
                    this.updateCxColumnIndex(0);
                }
            }
        }

    }

    /**
     * Sets each column's index to its list position, from start to the end; a negative start is
     * treated as 0.
     */
    private void updateCxColumnIndex(int start){
        if (start < 0) {
            start = 0;
        }
        for (int cnt = start; cnt < csvxColumnList.size(); cnt++) {
            ((MispSchemaCxColumn) csvxColumnList.get(cnt)).index = cnt;
        }
    }

    /**
     * オブジェクトのクローンを生成する。
     * @return MispSchemaCx
     * @see  tellevia.bus.processor.csv.MispSchemaUtil#copyMispSchemaCsvxList(MispSchemaCx , List)
     */
    public Object clone() {
        // The new instance's default schema is replaced by a clone of this one, and the columns
        // are copied by MispSchemaUtil into the new list.
        MispSchemaCx csvx = new MispSchemaCx();
        csvx.schema = (MispSchema)this.schema.clone();
        csvx.csvxColumnList.clear();
        MispSchemaUtil.copyMispSchemaCsvxList(csvx,this.csvxColumnList);
        return csvx;
    }

    /**
     * Replaces the reference without copying, and every existing column validates against the new
     * schema from then on.
     */
    public void setSchemaSync(MispSchema currSchema) {
        schema = currSchema;
    }

    /**
     * カラムヘッダ行を取得
     * @return csvx カラムヘッダ
     */
    public String getCsvHeader() {
        // The header is "#" followed by the names joined with commas and no quoting; columns id
        // and name give "#id,name", and an empty list gives "#".
        String header = "#";
        for (int cnt = 0; cnt < csvxColumnList.size(); cnt++) {
            MispSchemaCxColumn col = (MispSchemaCxColumn) csvxColumnList.get(cnt);
            if (cnt > 0) {
                header = header + ",";
            }
            header = header + col.getName();
        }
        return header;

    }


}
