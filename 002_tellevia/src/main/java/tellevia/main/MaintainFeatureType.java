/*
 * Command-line maintenance tool for feature types registered in a MySQL database. It validates the
 * action option and, for single-feature actions, parses the name and namespace arguments. It then
 * opens a JDBC connection from system properties that options can override, and dispatches to the
 * delete, clear, count, describe, list-all or delete-all handler. Each handler works from a
 * SchemaInfo that findSchema builds by joining the element, type, schema and alias tables and then
 * scanning the table list for sub-tables named after the main table. Every handler shares one
 * connection, which is committed when the dispatch reports success, rolled back otherwise, and
 * then closed by execute.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.common.CommonUtil;
import tellevia.common.DbUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FeatureTypeを管理する.
 */
public class MaintainFeatureType extends StandardApplication {

	/**
	 * Used only to report a feature name that CommonUtil cannot parse; other failures go to
	 * standard output or stack traces.
	 */
	private static Log log = LogFactory.getLog(MaintainFeatureType.class);
	
	//featureTypeを物理削除するか論理削除にするかを切り替えるためのキー
	private static final String PROPS_DEL_SCHEMA_MODE = "maintain.schema.deletemode";
	//本体テーブル/空間テーブルのデータを削除するか否かを切り替えるためのキー
	private static final String PROPS_DEL_DATA_MODE = "maintain.data.deletemode";
	//featureTypeを物理削除するか/論理削除にするかを切り替えるためのキーの値
	private static final String DEL_SCHEMA_MODE_FLG = "DEL_FLG";
	/**
	 * Only the exact value DELETE removes the element, schema and type rows; any other value,
	 * including the default DEL_FLG, sets deleted=1 on them instead.
	 */
	private static final String DEL_SCHEMA_MODE_DEL = "DELETE";
	//データを削除しない/削除する/テーブルごと削除するを切り替えるためのキーの値
	private static final String DEL_DATA_MODE_NONE = "NONE";
	/**
	 * DELETE empties the feature's tables through clearFeatureType and DROP drops them; any other
	 * value, including the default NONE, leaves the data tables untouched.
	 */
	private static final String DEL_DATA_MODE_DEL = "DELETE";
	private static final String DEL_DATA_MODE_DROP = "DROP";
	//FeatureTypeの名前とスキーマを保持するテーブル名
	private String TBL_ELEMENT = "__element__";
	//XMLスキーマを保持するテーブル名
	private String TBL_SCHEMA = "__schema__";
	//スキーマ中のTypeの情報を保存するテーブル名
	private String TBL_TYPE = "__type__";
	//別名マッピングテーブル
	private String TBL_ALIAS = "__universal_name_alias__";

	//デフォルトのMySQLサーバホスト名
	private static final String PROPS_DFT_HOST = "maintain.default.host";
	//デフォルトのMySQLサーバポート番号
	private static final String PROPS_DFT_PORT = "maintain.default.port";
	//デフォルトのMySQLサーバ接続ユーザ名
	private static final String PROPS_DFT_USER = "maintain.default.user";
	//デフォルトのMySQLサーバ接続パスワード
	private static final String PROPS_DFT_PASS = "maintain.default.pass";
	//デフォルトのMYSQL内のデータベース名
	private static final String PROPS_DFT_DB = "maintain.default.db";
	
	/**
	 * 管理対象FeatureTypeの情報を保持するクラス
	 */
	class SchemaInfo{
		//フィーチャの名前
		private String elementName;
		//フィーチャの名前空間URI
		private String elementNamespace;
		//フィーチャのタイプ情報
		private SchemaTypeInfo elementTypeInfo = new SchemaTypeInfo();
		//フィーチャのスキーマを特定するためのURI
		private String schemaUri;
		//フィーチャのスキーマ
		private String schemaDef;
		//フィーチャの本体テーブル名
		private String mainTblName;
		//フィーチャの副テーブル(geo含む)名のリスト
		private List subTblNameList = new ArrayList();
		
		/**
		 * @return element_name を戻します。
		 */
		public String getElementName() {
			return elementName;
		}
		/**
		 * @param element_name element_name を設定。
		 */
		public void setElement_name(String element_name) {
			this.elementName = element_name;
		}
		/**
		 * @return element_namespace を戻します。
		 */
		public String getElementNamespace() {
			return elementNamespace;
		}
		/**
		 * @param element_namespace element_namespace を設定。
		 */
		public void setElement_namespace(String element_namespace) {
			this.elementNamespace = element_namespace;
		}
		/**
		 * @return schemaDef を戻します。
		 */
		public String getSchemaDef() {
			return schemaDef;
		}
		/**
		 * @param schemaDef schemaDef を設定。
		 */
		public void setSchemaDef(String schemaDef) {
			this.schemaDef = schemaDef;
		}
		/**
		 * @return schemaUri を戻します。
		 */
		public String getSchemaUri() {
			return schemaUri;
		}
		/**
		 * @param schemaUri schemaUri を設定。
		 */
		public void setSchemaUri(String schemaUri) {
			this.schemaUri = schemaUri;
		}
	}
	
	/**
	 * 管理対象FeatureTypeのタイプ情報を保持するクラス
	 */
	class SchemaTypeInfo{
		//フィーチャのタイプ名
		private String typeName;
		//フィーチャのタイプの名前空間URI
		private String typeNamespace;
		//フィーチャのタイプの一意identifier用番号
		private int idNum;
		//フィーチャのタイプの一意identifier
		private String id;
		//フィーチャのタイプの別名
		private String alias;
		
		/**
		 * @return alias を戻します。
		 */
		public String getAlias() {
			return alias;
		}
		/**
		 * @param alias alias を設定。
		 */
		public void setAlias(String alias) {
			this.alias = alias;
		}
		/**
		 * @return id を戻します。
		 */
		public String getId() {
			return id;
		}
		/**
		 * @param id id を設定。
		 */
		public void setId(String id) {
			this.id = id;
		}
		/**
		 * @return idNum を戻します。
		 */
		public int getIdNum() {
			return idNum;
		}
		/**
		 * @param idNum idNum を設定。
		 */
		public void setIdNum(int idNum) {
			this.idNum = idNum;
		}
		/**
		 * @return typeName を戻します。
		 */
		public String getTypeName() {
			return typeName;
		}
		/**
		 * @param typeName typeName を設定。
		 */
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		/**
		 * @return typeNamespace を戻します。
		 */
		public String getTypeNamespace() {
			return typeNamespace;
		}
		/**
		 * @param typeNamespace typeNamespace を設定。
		 */
		public void setTypeNamespace(String typeNamespace) {
			this.typeNamespace = typeNamespace;
		}
	}
	
	/**
	 * デフォルトコンストラクタ
	 */
	public MaintainFeatureType(){
	}
	
	/**
	 * StandardApplicationから呼び出される.
	 */
	protected int onStart(String[] parameters) {
		// Maps the boolean result of execute to a process exit code: 0 for success, 1 for any
		// failure.
		boolean rc = execute(parameters);
		return rc?0:1;
	}

	/**
	 * 管理モジュールの本体
	 */
	public boolean execute(String[] parameters) {
		// Stays false unless maintainFeatureType reports success; any exception is printed and
		// also yields false.
		boolean rc = false;
		try{
			//コマンドラインヘルパ呼び出し
			CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean("commandLineHelper");
			CommandLine cmd = optHandler.getCommandLineObject(parameters);
			// A null command line means the options could not be parsed, so only the help text is
			// shown.
			if(cmd == null){
				optHandler.printHelp();
				return rc;
			}
			//アクションを取得
			String action = "";
			// Without an action option the action stays empty, which isValidAction rejects, so the
			// help text is printed.
			if(cmd.hasOption("action")){
				action = cmd.getOptionValue("action");
			}
			if(!isValidAction(action)){
				System.out.println("不正のアクション："+action);
				optHandler.printHelp();
				return rc;
			}
			
			//引数のFeatureTypeNameをパースしてFeatureNameにする
			CommonUtil.FeatureName featureName = null;
			// For delete, cleardata, countdata and describe, the first positional argument is the
			// type name and the optional second is the namespace. For deleteall and listall
			// featureName stays null, and maintainFeatureType never reads it on that path.
			if(isSingleAction(action)){
				String name = null;
				if(cmd.getArgs().length > 0) name = cmd.getArgs()[0];
				String targetNS = null;
				if(cmd.getArgs().length > 1) targetNS = cmd.getArgs()[1];
				featureName = CommonUtil.getFeatureName(name, targetNS);
				if(featureName == null){
					log.error("feature名形式不正");
					return rc;
				}
			}
			
			//コマンドオプション指定からDB接続を呼び出す.
			Connection connDb = connectionDb(optHandler, cmd);
			// If connectionDb yields no connection, nothing runs and false is returned.
			if(connDb != null){
				//コマンドオプション指定からアクションを呼び出す.
				try{
					rc = maintainFeatureType(connDb, action, featureName);
				}finally{
					// Closes the connection only after maintainFeatureType has already committed
					// or rolled back.
					connDb.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rc;
	}
	
	/**
	 * 引数アクションが単一のFeature指定のアクションかのフラグを返す.
	 * @param action コマンドラインの引数
	 * @return 引数アクションが単一のFeature指定のアクションかのフラグ
	 */
	private boolean isSingleAction(String action){
		// These four actions act on one named feature and therefore need parsed name arguments;
		// deleteall and listall do not.
		return (action.equals("delete") ||
				action.equals("cleardata") ||
				action.equals("countdata") ||
				action.equals("describe"));
	}
	
	/**
	 * 引数アクションが有効なアクションかのフラグを返す.
	 * @param action コマンドラインの引数
	 * @return 引数アクションが有効なアクションかのフラグ
	 */
	private boolean isValidAction(String action){
		// Matching is exact and case-sensitive, so for example "Delete" is rejected.
		return (action.equals("delete") ||
				action.equals("deleteall") ||
				action.equals("cleardata") ||
				action.equals("countdata") ||
				action.equals("listall") ||
				action.equals("describe"));
	}
	
	/**
	 * 管理の本体.
	 * @param connDb DB接続
	 * @param action コマンドオプションのアクション
	 * @param featureName コマンドラインの単数のFeatureを表す引数
	 * @return true:成功 false:失敗
	 */
	private boolean maintainFeatureType(Connection connDb, String action, CommonUtil.FeatureName featureName){
		// Starts true so that a handler returning true leads to a commit; an SQLException from any
		// handler turns it false.
		boolean rc = true;
		try{
			if(action.equals("deleteall") || action.equals("listall")){
				//全Feature指定のアクション
				rc = maintainAllFeatureType(connDb, action);
			}else{
				//引数名形式をもとに管理対象Feature情報を取得する
				SchemaInfo info = findSchema(connDb, featureName.getTypeName(), featureName.getTargetNS());
				if(info != null){
					//管理対象Feature情報が存在したらアクションを呼び出す
					if(action.equals("delete")){
						rc = deleteFeatureType(connDb, info);
					}else if(action.equals("cleardata")){
						rc = clearFeatureType(connDb, info, false);
					}else if(action.equals("countdata")){
						rc = countFeatureType(connDb, info);
					}else if(action.equals("describe")){
						rc = describeFeatureType(connDb, info);
					}else{
						System.out.println("不正のアクション："+action);
						rc = false;
					}
				}else{
					//管理対象Feature情報が見つからなかったら通知
					System.out.println("{"+featureName.getTargetNS()+"}"+featureName.getTypeName()+"が見つかりません");
					rc = false;
				}
			}
		}catch(SQLException e){
			rc = false;
			e.printStackTrace();
		}
		// Commits on success and rolls back on failure, so a delete-all that stops midway is not
		// committed. An exception from commit or rollback is swallowed and only turns the result
		// false.
		try{
			if(rc){
				connDb.commit();
			}else{
				connDb.rollback();
			}
		}catch(SQLException e){
			rc = false;
		}
		return rc;
	}
	
	/**
	 * 管理対象Feature情報がDBに登録されている全Featureに対してアクションを呼び出す.
	 * @param connDb DB接続
	 * @param action コマンドオプションのアクション
	 * @return true:成功 false:失敗
	 */
	private boolean maintainAllFeatureType(Connection connDb, String action) throws SQLException{
		boolean rc = true;
		// Only rows not marked deleted are listed; both name columns are read as blobs and decoded
		// with the platform default charset.
		String sql = "SELECT element_name, element_namespace"+
					" FROM "+TBL_ELEMENT+
					" WHERE deleted=0 ";
		PreparedStatement pstmt = connDb.prepareStatement(sql);
		ResultSet rst = pstmt.executeQuery();
		int cnt = 0;
		// Feature types are all looked up before any is deleted, because a delete also marks the
		// schema and types that other feature types share.
		List deleteList = new ArrayList();
		while(rst.next()){
			cnt++;
			Blob blob = rst.getBlob("element_name");
			// Blob positions are 1-based, so this reads the whole value; the length is cast to
			// int.
			String element_name = new String(blob.getBytes(1,(int)blob.length()));
			blob = rst.getBlob("element_namespace");
			String element_namespace = new String(blob.getBytes(1,(int)blob.length()));
			// findSchema returns null when the four-table join finds no row, for example when the
			// alias row is missing. Such features are skipped but still counted, so listall
			// numbering can have gaps: if the second row fails, the output shows 1 and 3.
			SchemaInfo info = findSchema(connDb, element_name, element_namespace);
			if(info == null){
				//管理対象Feature情報が見つからなかったら無視する
				continue;
			}
			if(action.equals("deleteall")){
				deleteList.add(info);
			}else if(action.equals("listall")){
				//1件ずつ通知
				System.out.println(cnt+":{"+element_namespace+"}"+element_name);
			}
		}
		pstmt.close();
		// Deletes run in the order collected and stop at the first false result.
		// maintainFeatureType then calls rollback for the whole run instead of committing.
		for(int cntDel=0; cntDel<deleteList.size(); cntDel++){
			//1件ずつdelete呼び出し
			if(!deleteFeatureType(connDb, (SchemaInfo)deleteList.get(cntDel))){
				rc = false;
				break;
			}
		}
		// Only deleteall prints a summary; listall has already printed each entry.
		if(rc && action.equals("deleteall")){
			System.out.println("全FeatureTypeを削除しました");
		}
		return rc;
	}
	
	/**
	 * 管理対象FeatureType情報を取得する.
	 * @param connDb DB接続
	 * @param info 管理対象Feature情報
	 * @return true:成功 false:失敗
	 */
	private boolean describeFeatureType(Connection connDb,SchemaInfo info) throws SQLException{
		// Prints the schema text that findSchema loaded; no further database access happens.
		System.out.println("{"+info.elementNamespace+"}"+info.elementName+"のスキーマは");
		System.out.println(info.schemaDef);
		return true;
	}
	
	/**
	 * 管理対象データ数を取得する.
	 * @param connDb DB接続
	 * @param info 管理対象Feature情報
	 * @return true:成功 false:失敗
	 */
	private boolean countFeatureType(Connection connDb,SchemaInfo info) throws SQLException{
		// Counts only rows in the main table; sub-tables are not included.
		String sql = "SELECT count(*) as num FROM "+info.mainTblName;
		PreparedStatement pstmt = connDb.prepareStatement(sql);
		ResultSet rst = pstmt.executeQuery();
		int num = 0;
		// A count query returns one row; if none comes back, zero is printed.
		if(rst.next()){
			num = rst.getInt("num");
		}
		pstmt.close();
		System.out.println("{"+info.elementNamespace+"}"+info.elementName+"のデータ数は"+num);
		return true;
	}
	
	/**
	 * 管理対象データを全削除する.
	 * 副テーブルのデータを全削除 -> 本体テーブルのデータを全削除.
	 * @param connDb DB接続
	 * @param info 管理対象Feature情報
	 * @return true:成功 false:失敗
	 */
	private boolean clearFeatureType(Connection connDb,SchemaInfo info, boolean internal) throws SQLException{
		// Sub-tables are emptied first, then the main table. When internal is true, as when
		// deleteFeatureType calls this, the confirmation message is suppressed.
		for(int cnt=0; cnt<info.subTblNameList.size(); cnt++){
			String tblName = (String)info.subTblNameList.get(cnt);
			String sql = "DELETE FROM "+tblName;
			PreparedStatement pstmt = connDb.prepareStatement(sql);
			pstmt.executeUpdate();
			pstmt.close();
		}
		String sql = "DELETE FROM "+info.mainTblName;
		PreparedStatement pstmt = connDb.prepareStatement(sql);
	    pstmt.executeUpdate();
		pstmt.close();
		if(!internal){
			System.out.println("{"+info.elementNamespace+"}"+info.elementName+"のデータをクリアしました");
		}
		return true;
	}
	
	/**
	 * 管理対象Featureをschema/featureテーブルから削除する.
	 * schema/featureテーブルのデータは論理削除か物理削除かはプロパティで変更可能.
	 * 本体テーブル/空間テーブルは、プロパティでデータを残すか、データを削除するか、
	 * テーブル自体を削除するかを指定可能.
	 * @param connDb DB接続
	 * @param info 管理対象Feature情報
	 * @return true:成功 false:失敗
	 */
	private boolean deleteFeatureType(Connection connDb,SchemaInfo info) throws SQLException{
		boolean rc = true;
		//プロパティ中の削除モード指定フラグを読み込む
		String delSchemaMode = System.getProperty(PROPS_DEL_SCHEMA_MODE, DEL_SCHEMA_MODE_FLG);
		String delDataMode = System.getProperty(PROPS_DEL_DATA_MODE, DEL_DATA_MODE_NONE);
		//schema/featureテーブルを削除(物理削除モードの場合)/更新(論理削除モードの場合)する
		String sql;
		PreparedStatement pstmt;
		if(delSchemaMode.equals(DEL_SCHEMA_MODE_DEL)){
			// Physical removal only matches rows still marked deleted=0, so rows that were
			// logically deleted earlier remain.
			String sql1 =	"DELETE FROM "+TBL_ELEMENT+
								" WHERE deleted=0 and element_name=? and element_namespace=?";
			PreparedStatement pstmt1 = connDb.prepareStatement(sql1);
			pstmt1.setString(1, info.elementName);
			pstmt1.setString(2, info.elementNamespace);
			pstmt1.executeUpdate();
			pstmt1.close();
			// Schema and type rows are matched by the schema URI alone, so every type row of that
			// schema is affected, not only the feature's own type.
			sql1 =	"DELETE FROM "+TBL_SCHEMA+
							" WHERE deleted=0 and schema_id=?";
			pstmt1 = connDb.prepareStatement(sql1);
			pstmt1.setString(1, info.schemaUri);
			pstmt1.executeUpdate();
			pstmt1.close();
			sql1 =	"DELETE FROM "+TBL_TYPE+
								" WHERE deleted=0 and schema_uri=?";
			pstmt1 = connDb.prepareStatement(sql1);
			pstmt1.setString(1, info.schemaUri);
			pstmt1.executeUpdate();
			pstmt1.close();
		}else{
			// Logical deletion sets deleted=1, which hides the rows from findSchema and from the
			// listing query, because both filter on deleted=0.
			sql =	"UPDATE "+TBL_ELEMENT+
						" SET deleted=1 WHERE deleted=0 and element_name=? and element_namespace=?";
			pstmt = connDb.prepareStatement(sql);
			pstmt.setString(1, info.elementName);
			pstmt.setString(2, info.elementNamespace);
			
			pstmt.executeUpdate();
			pstmt.close();
			sql =	"UPDATE "+TBL_SCHEMA+
						" SET deleted=1 WHERE deleted=0 and schema_id=?";
			pstmt = connDb.prepareStatement(sql);
			pstmt.setString(1, info.schemaUri);
			pstmt.executeUpdate();
			pstmt.close();
			sql =	"UPDATE "+TBL_TYPE+
						" SET deleted=1 WHERE deleted=0 and schema_uri=?";
			pstmt = connDb.prepareStatement(sql);
			pstmt.setString(1, info.schemaUri);
			pstmt.executeUpdate();
			pstmt.close();
		}
		//本体テーブル/空間テーブルのデータを削除する
		if(delDataMode.equals(DEL_DATA_MODE_DEL)){
			//データを物理削除
			clearFeatureType(connDb, info, true);
		}else if(delDataMode.equals(DEL_DATA_MODE_DROP)){
			// IF EXISTS keeps an already missing table from raising an error; sub-tables are
			// dropped before the main table.
			for(int cnt=0; cnt<info.subTblNameList.size(); cnt++){
				String tblName = (String)info.subTblNameList.get(cnt);
				sql = "DROP TABLE IF EXISTS "+tblName;
				pstmt = connDb.prepareStatement(sql);
			    pstmt.executeUpdate();
				pstmt.close();
			}
			sql = "DROP TABLE IF EXISTS "+info.mainTblName;
			pstmt = connDb.prepareStatement(sql);
		    pstmt.executeUpdate();
			pstmt.close();
		}
		if(rc){
			System.out.println("{"+info.elementNamespace+"}"+info.elementName+"を削除しました");
		}else{
			System.out.println("{"+info.elementNamespace+"}"+info.elementName+"を削除できませんしました");
		}
		return rc;
	}
	
	/**
	 * DBに接続する.
	 * @param optHandler コマンドラインヘルパ
	 * @param  cmd CommandLineヘルパによってパースされたコマンドオプション
	 * @return DB接続
	 */
	private Connection connectionDb(CommandLineHandler optHandler, CommandLine cmd){
		//プロパティから取得
		String host = System.getProperty(PROPS_DFT_HOST, "localhost");
		String port = System.getProperty(PROPS_DFT_PORT, "3306");
		String user = System.getProperty(PROPS_DFT_USER, "root");
		String pass = System.getProperty(PROPS_DFT_PASS, "");
		String db = System.getProperty(PROPS_DFT_DB, "tellevia$devel");
		//コマンドラインのオプション指定があれば、プロパティと置き換える
		if(cmd.hasOption("host")) host = cmd.getOptionValue("host");
		if(cmd.hasOption("port")) port = cmd.getOptionValue("port");
		if(cmd.hasOption("user")) user = cmd.getOptionValue("user");
		if(cmd.hasOption("pass")) pass = cmd.getOptionValue("pass");
		if(cmd.hasOption("db")) db = cmd.getOptionValue("db");
		//DB接続情報を生成し、DB接続を呼び出す
		String jdbcDriver = "com.mysql.jdbc.Driver";
		// Builds the MySQL JDBC URL in the form host:port/database; DbUtil performs the actual
		// connection.
		String jdbcUri = "jdbc:mysql://"+host+":"+port+"/"+db;
		return DbUtil.connectDb(jdbcDriver, jdbcUri, user, pass);
	}

	/**
	 * 管理対象Feature情報をDBから取得する.
	 * @param connDb DB接続
	 * @param element_name フィーチャの名前
	 * @param element_namespace フィーチャの名前空間URI
	 * @return 管理対象Feature情報 見つからなければnull
	 */
	SchemaInfo findSchema(Connection connDb, String element_name, String element_namespace){
		PreparedStatement pstmt = null;
		ResultSet rst = null;
		SchemaInfo schemaInfo = new SchemaInfo();
		boolean rc = false;
		try{
			schemaInfo.elementName = element_name;
			schemaInfo.elementNamespace = element_namespace;
			// The join links element to type by type name and namespace, type to schema by
			// schema_uri = schema_id, and alias by local_name and namespace equal to the element's
			// own. Every one of the four rows must be undeleted, and only the first matching row
			// is used.
			String sql =	
				"SELECT a.type_name as type_name, a.type_namespace as type_namespace, "+
					"c.schema_id as schema_id, c.schema_definition as schema_definition, "+
					"d.id_number as id_number, d.id as id, d.alias as alias "+
				"FROM "+TBL_ELEMENT+" a, "+TBL_TYPE+" b,"+TBL_SCHEMA+" c,"+TBL_ALIAS+" d"+
				" WHERE a.deleted=0 "+
					" and b.deleted=0 "+
					" and c.deleted=0 "+
					" and d.deleted=0 "+
					" and a.type_namespace = b.type_namespace"+
					" and a.type_name = b.type_name"+
					" and b.schema_uri = c.schema_id"+
					" and a.element_name=? and a.element_namespace=?"+
					" and d.local_name=? and d.namespace=?";
			pstmt = connDb.prepareStatement(sql);
			// The element name and namespace are bound twice: once for the element table and once
			// for the alias table.
			pstmt.setString(1, element_name);
			pstmt.setString(2, element_namespace);
			pstmt.setString(3, element_name);
			pstmt.setString(4, element_namespace);
			rst = pstmt.executeQuery();
			if(rst.next()){
				Blob blob = rst.getBlob("type_name");
				schemaInfo.elementTypeInfo.typeName = new String(blob.getBytes(1,(int)blob.length()));
				blob = rst.getBlob("type_namespace");
				schemaInfo.elementTypeInfo.typeNamespace = new String(blob.getBytes(1,(int)blob.length()));
				blob = rst.getBlob("schema_id");
				schemaInfo.schemaUri = new String(blob.getBytes(1,(int)blob.length()));
				blob = rst.getBlob("schema_definition");
				schemaInfo.schemaDef = new String(blob.getBytes(1,(int)blob.length()));
				schemaInfo.elementTypeInfo.idNum = rst.getInt("id_number");
				blob = rst.getBlob("id");
				schemaInfo.elementTypeInfo.id = new String(blob.getBytes(1,(int)blob.length()));
				blob = rst.getBlob("alias");
				schemaInfo.elementTypeInfo.alias = new String(blob.getBytes(1,(int)blob.length()));
				// The main data table is named by the alias row's id column.
				schemaInfo.mainTblName = schemaInfo.elementTypeInfo.id;
				rst.close();
				pstmt.close();
				
				sql = "show tables";
				pstmt = connDb.prepareStatement(sql);
				rst = pstmt.executeQuery();
				// Matches names that begin with the main table name followed by a literal '$'. For
				// a main table abc, abc$geo matches, while abc itself and abcd$x do not.
				String subTablePattern = "^"+schemaInfo.mainTblName+"\\$.*$";
				while(rst.next()){
					// The first column of SHOW TABLES is the table name.
					String tblName = rst.getString(1);
					if(tblName.matches(subTablePattern)){
						schemaInfo.subTblNameList.add(tblName);
					}
				}
				rst.close();
				pstmt.close();
				rc = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(pstmt != null){
				try{
					pstmt.close();
				}catch(SQLException e){
				}
			}
			if(rst != null){
				try{
					pstmt.close();
				}catch(SQLException e){
				}
			}
		}
		return rc?schemaInfo:null;
	}
}
