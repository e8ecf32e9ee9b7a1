/*
 * Opens and closes JDBC connections through DriverManager, logging failures with log4j instead of
 * throwing them.
 */
package tellevia.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class  DbUtil {
	
	private static Logger log = LogManager.getLogger(DbUtil.class.getName());

	/*
	 ** データベースとの接続オープン
	 */
	public static Connection connectDb(
					String classForName,		// JDBCドライバパッケージ名 
					String dbUrl,				// Database URL
					String connectUser,			// user on Connection
					String connectPw			// password on Connection
					){

		Connection dbConnection = null; 
		
		/*** 設定したデータベースをJDBCドライバで接続 ***/
		try{
			// JDBCドライバのロード
			Class.forName(classForName);
		}catch(ClassNotFoundException e){
			// A missing driver is only logged; getConnection is still attempted.
			log.error("Can't find JDBC driver:" + classForName) ;
		}
		
		try{
			// データベースと接続
			dbConnection =
				DriverManager.getConnection(dbUrl, connectUser, connectPw);
			// Auto-commit is off, so callers must commit or roll back themselves.
			dbConnection.setAutoCommit(false);
		}catch(SQLException  e){
			log.error("Can't connect db:" + dbUrl) ;
			log.error("EXCEPTION:" + e.getMessage( ));
		}
		// Returns null when the connection could not be opened.
		return dbConnection; 
	}

	/*
	 ** データベースとの接続クローズ
	 */
	public static void disconnectDb(Connection dbconnection){

		/*** データベースを切断 ***/
		try{
			// A null connection is accepted, and an SQLException from close is ignored.
			if( dbconnection != null ){
				dbconnection.close();
			}
		}catch(SQLException  e){
			
		}
	}	
	
}
