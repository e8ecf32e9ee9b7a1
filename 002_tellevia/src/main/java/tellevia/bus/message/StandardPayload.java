/*
 * Backs a payload with a single file. load() copies a source file into a new temporary file in the
 * work directory and attaches it, the stream getters open the attached file, save() copies it to
 * another file, and dispose() deletes it. attach() and detach() move a file in and out without
 * copying; after detach() the caller holds the file and dispose() has nothing to delete. I/O
 * failures are logged at debug level and rethrown as StandardMessageException with the original
 * text.
 */
package tellevia.bus.message;

import application.startup.SystemProps;

import tellevia.common.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ペイロードのデフォルト実装<br/>
 * このクラスにより一時ファイルの作成、削除が行われる
 */
public class StandardPayload implements FileBasedPayload {
	/**
	 * ログ出力用オブジェクト
	 */
	private static Log log = LogFactory.getLog(StandardPayload.class);

	/**
	 * 作業ディレクトリ
	 */
	protected File workDir = new File(SystemProps.get("system.work.path", "./work"));

	/**
	 * 実データオブジェクト
	 */
	protected File sourceFile;

	/**
	 * Replaces the reference and does not dispose any file that was attached before.
	 */
	public void attach(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	/**
	 * Clears the reference, so a later dispose() will not delete the returned file.
	 */
	public File detach() {
		File tmp = sourceFile;
		sourceFile = null;
		return tmp;
	}

	public void dispose() {
		if (sourceFile != null && sourceFile.exists()) {
			if (!sourceFile.delete()) {
				// If the file cannot be deleted now, it is marked for deletion when the JVM exits.
				sourceFile.deleteOnExit();
			}
		}
	}

	public FileOutputStream getFileOutputStream() throws MessageException {
		// Nothing attached means there is no file to write to, so this fails before any stream is
		// opened.
		if (sourceFile == null) {
			MessageException e = new StandardMessageException("Message body is null.");
			e.fillInStackTrace();
			throw e;
		}
		try {
			// FileOutputStream truncates the attached file, so writes replace its content and do
			// not append to it.
			return new FileOutputStream(sourceFile);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	public OutputStream getOutputStream() throws MessageException {
		return getFileOutputStream();
	}

	public FileInputStream getFileInputStream() throws MessageException {
		// Nothing attached means there is no file to read from, so this fails before any stream is
		// opened.
		if (sourceFile == null) {
			MessageException e = new StandardMessageException("Message body is null.");
			e.fillInStackTrace();
			throw e;
		}
		try {
			return new FileInputStream(sourceFile);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	public InputStream getInputStream() throws MessageException {
		return getFileInputStream();
	}

	public File getWorkDir() {
		return workDir;
	}

	/**
	 * 作業ディレクトリを設定する
	 * @param workDir 作業ディレクトリ
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	public void load(File file) throws MessageException {
		try {
			// Each load gets a unique file in workDir, with the class name as prefix and .tmp as
			// suffix; if the work directory does not exist, createTempFile throws.
			File workFile = File.createTempFile(StandardPayload.class.getName(), ".tmp", workDir);
			// The source file is only read; it is neither moved nor changed.
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(workFile));
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			// The copy is attached only after it is fully written and closed, so a load that fails
			// leaves the earlier attached file in place.
			attach(workFile);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			StandardMessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	public void save(File file) throws MessageException {
		try {
			// Reads from the attached file; with none attached, the FileInputStream constructor
			// throws and the error surfaces as StandardMessageException.
			InputStream is = new BufferedInputStream(new FileInputStream(sourceFile));
			OutputStream os = new FileOutputStream(file);
			CommonUtil.save(is, os);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			StandardMessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * Works like save(File) but also hands the input and output encoding names to CommonUtil.save
	 * together with the two streams.
	 */
	public void save(File file, String inputEncoding, String outputEncoding) throws MessageException {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
			OutputStream os = new FileOutputStream(file);
			CommonUtil.save(in, os, inputEncoding, outputEncoding);
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			StandardMessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}
}
