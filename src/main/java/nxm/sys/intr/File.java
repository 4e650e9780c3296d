/*
 * Runs one file operation per call, chosen by the FUNC argument, on files named by the LABEL and
 * P1–P3 arguments. Results go into the MR results table, such as an open file object for OPEN or a
 * built path for NAME. Later READ, NEXT, WRITE and CLOSE calls look that object up again under the
 * same label, so OPEN must come first. DETACH and ATTACH move a data file's header into, or back
 * out of, a separate file using 512-byte header blocks.
 */
package nxm.sys.intr;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;

public class File extends Intrinsic {
	public int process() {
		String func  = MA.getU("FUNC"); //Name of Function
		String label = MA.getU("LABEL"); //Default File Label

		// Switches are found with indexOf > 0 because the function name sits at position 0; the
		// codes are ORed, so OPEN/N/W gives 2|3 = 3 and OPEN/A gives 8.
		if ( func.startsWith("OPEN")) {
			int f = 0;
			if (func.indexOf("/A") > 0) f |= 8;
			if (func.indexOf("/N") > 0) f |= 2;
			if (func.indexOf("/W") > 0) f |= 3;
			BaseFile bf;
			if (func.indexOf("/D") > 0)
				bf = MA.getDataFile("P1");
			else if (func.indexOf("/T") > 0)
				bf = MA.getTextFile("P1");
			else
				bf = MA.getFile("P1");
			bf.open(f);
			MR.put(label, bf);
		}
		else if (func.equals("PROTECT") || func.equals("UNPROTECT")) {
			// The file is reopened with a PROT=0 qualifier (and FORCE=TRUE for .cdif names), so
			// its protection flag can be changed and saved on close.
			String fname = ""+MA.getFileName("LABEL");
			fname += fname.endsWith(".cdif") ? "{PROT=0,FORCE=TRUE}" : "{PROT=0}";
			DataFile df = new DataFile(this, fname);
			df.open(3);
			df.setProtected(func.equals("PROTECT"));
			df.close();
		}
		else if (func.startsWith("SAVE")) {
			BaseFile bf = MA.getBaseFile("LABEL");
			// SAVE renames the existing file in place with its extension set to prm.
			if (!bf.find(-1)) M.error("File "+bf.getURL()+" not found for save");
			FileName fn = new FileName(bf.getURL());	
			fn.setExt("prm");
			bf.rename(fn.getFullName());
		}
		else if (func.startsWith("RENAME")) {
			BaseFile bfi = MA.getFile("LABEL");
			if (!bfi.find(-1)) M.error("File "+bfi.getURL()+" not found for rename");
			BaseFile bfo = MA.getFile("P1");
			boolean overWrite = (func.indexOf("/F") > 0);
			//keep legacy /F state if set and /F func not used
			if (!overWrite && MA.getState("/F")) {
				M.deprecate("FILE: /F command switch is deprecated use RENAME/F.");
				overWrite = true;
			} 
			if (bfo.find(1) && !overWrite  ) {
				M.error("Use RENAME/F to overwrite existing file: "+bfo.getURL());
			}

			bfi.rename(bfo.getURL());
		}
		else if (func.startsWith("COPY")) {
			FileName inFile  = MA.getFileName("LABEL");
			FileName outFile = MA.getFileName("P1");
			int xfer = MA.getL("/TL", BaseFile.BUFFER_SIZE);

			// Without /F, an existing output file stops the copy before any bytes move.
			if (func.indexOf("/F") < 0 && exists(outFile))
				M.error("Use COPY/F to overwrite existing file: "+outFile);

			// request creation of the output directory
			if (func.indexOf("/M") > 0) {
				Object flags = outFile.getQualifier("FLAGS");
				// MKDIR is added to any FLAGS already on the output name, joined with '|', so
				// those flags are kept.
				if (flags == null)
					outFile.setQualifier("FLAGS", "MKDIR");
				else
					outFile.setQualifier("FLAGS", flags+"|MKDIR");
			}

			// list file copy
			if (func.indexOf("/L") > 0) {
				String propMask = MA.getS("/PROPMASK", "NONE");
				// List copies pass PROPAGATE unless the /PROPAGATE state is turned off, which
				// passes null instead.
				if (MA.getState("/PROPAGATE", true))
					FileUtil.copyListFile(M, inFile, outFile, FileUtil.PROPAGATE, propMask);
				else
					FileUtil.copyListFile(M, inFile, outFile, null, propMask);
			}
			else {
				FileUtil.copyBaseFile(M, inFile, outFile, xfer);
			}		
		}
		else if (func.startsWith("NAME")) {
			String[] path = parseList(MA.getCS("P1"));
			String root = MA.getCS("P2");
			String ext = MA.getCS("P3");
			FileName fn;
			if (path == null || path.length == 0) {
				fn = new FileName("", root, ext);
			}
			else {
				// A first element that is neither rooted nor drive-like (a colon after position 0)
				// gets the local path delimiter put in front of it.
				if (!FileUtil.startsWithRootDir(path[0]) && path[0].indexOf(':') <= 0) {
					path[0] = FileName.LOCAL_PATH_DELIM+path[0];
				}
				fn = new FileName(path, root, ext);
			}
			MR.put(label, fn.getFullName());
		}
		else if (func.startsWith("DETACH")) {
			DataFile dfi = MA.getDataFile("LABEL", "", "", 3);
			// The detached data file's extension defaults to "1" when P1 is empty.
			String dataFnExtension  = MA.getCS("P1", "1"); 
			boolean overwriteExisting = (func.indexOf("/F") > 0);
			boolean copyDataToNewFile = (func.indexOf("/D") > 0);
			
			detachBLUE(dfi, dataFnExtension, overwriteExisting, copyDataToNewFile);
		}
		else if (func.startsWith("ATTACH")) {
			DataFile dfi = MA.getDataFile("LABEL", "", "", 3);
			FileName optNewFile  = MA.getFileName("P1", "");
			
			attachBLUE(dfi, optNewFile);
		}
		else {
			// Any other function works on an object stored earlier under LABEL, such as by OPEN;
			// the first instanceof test that matches picks the one typed reference that gets set.
			Object f = MR.get(label);
			TextFile   tf = null;
			DataFile   df = null;
			BaseFile   bf = null;
			if (f instanceof TextFile) tf = (TextFile)f;
			else if (f instanceof DataFile) df = (DataFile)f;
			else if (f instanceof BaseFile) bf = (BaseFile)f;
			else M.error("File "+label+" must be a Text|Data|BaseFile object");
			if (func.equals("READ")) {
				Object value = null;
				// value stays null when the file is not open; a DataFile reads at its current seek
				// position.
				if (tf != null && tf.isOpen) value = tf.read();
				if (df != null && df.isOpen) value = df.getData(df.seek());
				String p1 = MA.getU("P1");
				if (p1.length() > 0) MR.put(p1, value);
				else M.println(value.toString());
			}
			else if (func.equals("NEXT")) {
				Object value = null;
				if (tf != null && tf.isOpen) value = tf.readProper();
				String p1 = MA.getU("P1");
				if (p1.length() > 0) MR.put(p1, value);
				else M.println(value.toString());
			}
			else if (func.equals("WRITE")) {
				if (tf != null && tf.isOpen) tf.writeln(MA.getS("P1"));
				if (df != null && df.isOpen) df.setData(df.seek(),MA.getO("P1"));
			}
			else if (func.equals("CLOSE")) {
				if (tf != null && tf.isOpen) tf.close();
				if (df != null && df.isOpen) df.close();
				if (bf != null && bf.isOpen) bf.close();
				// The label is removed from the results even if nothing was open.
				MR.remove(label);
			}
			else {
				M.warning("Unsupported function: "+func);
			}
		}
		return 9;
	}

	private boolean exists(FileName fn) {
		return M.io.findResource(fn, -1).exists();
	}

	/**
	 * Accepts one path or a list in parentheses. The list form strips the first and last
	 * characters and splits the rest with Parser, whose elements are 1-based. Null or empty input,
	 * or a missing ')', returns null.
	 */
	public String[] parseList(String in) {
		String[]  plist = null;
		if (in != null && !in.isEmpty()) {
			if (in.indexOf('(') >= 0) {
				if (in.indexOf(')') >= 0) {
					String pathDelimString = in.substring(1,in.length()-1);
					Parser p = new Parser(pathDelimString);
					plist = new String[p.elements()];
					for(int i=1;p.more();i++) {
						plist[i-1] = p.get(i);
					}
				}
				else {
					M.warning("invalid parentheses");
				}
			}
			else {
				plist = new String[1];
				plist[0] = in;
			}
		}
		return plist;
	}
	/**
	 * Moves the data section out of the file at inurl into a file named by the detach extension.
	 * That file is either a fresh copy (/D) or the original renamed, and a header-only file is
	 * then rebuilt at inurl.
	 */
	private void detachBLUE(DataFile df, String detachExt, boolean overwrite, boolean copyData){
		df.open();
		String inurl = df.getURL();
		// A nonzero detached state means there is nothing to detach; the file is closed with a
		// warning only.
		if(df.getDetached()!=0){
			M.warning("Header is already detached for "+df.getURL());
			df.close();
		} else {
			df.setDetached(detachExt);
			String detfilename = df.getDetachName();		
			if (!overwrite && M.io.exists(detfilename)) {
				df.setOutput(false);
				df.close();
				// Output is turned off before the close, and the overwrite refusal is raised after
				// it.
				M.error("Use DETACH/F modifier to overwrite existing file: "+detfilename);
			}
			// The header file is built at the original URL from df's header before the data is
			// copied or renamed away.
			DataFile dfHeader = new DataFile(M, inurl, df, 1024);
			if(copyData){
				BaseFile bfData = new BaseFile(M, detfilename);
				FileUtil.copyBaseFile(M, df, bfData);
				// A data start of 0 is recorded because the copied file holds only the data.
				dfHeader.setDataStart(0.0);
				dfHeader.close();
				bfData.close();
				if(verbose) M.info("Data section copied to: "+detfilename);
			} else {
				int renameStatus = df.rename(detfilename);
				// A rename status of 1 or 16 is accepted; any other status aborts the detach.
				if ( renameStatus == 1 || renameStatus == 16 ) {
					if(verbose) M.info("Data renamed to: "+detfilename+" dataStart="+df.getDataStart());
				}
				else M.error("Renaming "+inurl+" to "+detfilename+" - Deatch aborted");
			}
			dfHeader.open();
			String headerUrl = FileUtil.toLocalFileName(dfHeader.getURL());
			dfHeader.setDetached(detachExt);
			dfHeader.setSize(df.getSize());
			
			// Header-only length is 512 plus the extended header rounded up to whole 512-byte
			// blocks. For example, an extended size of 700 gives 512 + 1024 = 1536.
			long endHeaderOnlyFile = 512 + (long) (Math.ceil(dfHeader.getExtSize()/512.0)*512);
			dfHeader.close();		
			if(verbose) M.info("Header detached to: "+inurl);
			df.close();
			// Only after a copy does the original file still hold the data, so it is cut back to
			// the header-only length.
			if(copyData) FileUtil.truncateBinaryFile(headerUrl, endHeaderOnlyFile);
		}
	}

	/**
	 * Joins a detached header file with its data in one of three ways. With an output name, both
	 * are written to a new file. If the data starts at byte 512 or later, the header is placed
	 * into the data file's leading space and at its end. Otherwise the data is copied into the
	 * header file and the data file is deleted.
	 */
	private void attachBLUE(DataFile df, FileName fnOut) {
		df.open();
		if(df.getDetached()!=1){
			M.warning("Header is already attached for "+df.getURL());
			df.close();
		} else {
			String dfUrl = df.getURL();
			String headerSourceUrl = FileUtil.toLocalFileName(dfUrl);
			String outFileUrl = null;
			String dataSourceUrl =  FileUtil.toLocalFileName(df.getDetachName());
			int extHeaderSize = df.getExtSize();
			int extHeaderBlocks = (int) Math.ceil(extHeaderSize /512.);
			double dataStart = df.getDataStart();
			double dataSize = df.getDataSize();
			// The end of the data is rounded up to a 512-byte boundary. For example, dataStart 512
			// and dataSize 1000 give 512 + 1024 = 1536.
			long afterDataLoc = (long) (dataStart + Math.ceil(dataSize /512.)*512);
			// The header's representation character is passed to packL, so the values below are
			// packed in the header's own byte format.
			byte headerRep = (byte) df.getHeadRep().charAt(0);
			if(!fnOut.toString().isEmpty()){
				outFileUrl = FileUtil.toLocalFileName(fnOut.toString());
				DataFile newTmp = new DataFile(M, outFileUrl, df, 0);
				newTmp.open();
				newTmp.setDetached(0);
				newTmp.setDataStart(512.0);
				xferData(df, newTmp, (int) dataSize);
				newTmp.setDataSize(dataSize);
				newTmp.close();
				df.close();
			}	
			else if (dataStart >= 512.0) {
				FileUtil.truncateBinaryFile(dataSourceUrl, afterDataLoc);
				
				//Overwrite first 512 bytes with header, but with new dataStart & detached mode
				byte[] mainHeader = Arrays.copyOf(df.hb, 512);
				Convert.packL(mainHeader, 12, 0, headerRep);
				// The value at offset 24 is the data end counted in 512-byte blocks, so 1536
				// becomes 3.
				Convert.packL(mainHeader, 24, (int)(afterDataLoc/512), headerRep);
				
				df.setDetached(0);
				df.setDataSize(0.0);
				df.close();
				overwriteFileSection(dataSourceUrl, 0, mainHeader);
				
				//Write the extended header blocks after the data
				overwriteFileSection(dataSourceUrl, afterDataLoc, headerSourceUrl, 512, extHeaderBlocks*512);

				//Clean up, delete header only file
				BaseFile.delete(headerSourceUrl);
				
				//rename the combined data file to the header file's name
				BaseFile dfDetToTmp =  new BaseFile(M, dataSourceUrl);
				// The merged data file takes over the header file's name, which was deleted just
				// before.
				dfDetToTmp.rename(headerSourceUrl);
				dfDetToTmp.close();
			}
			else {
				// Data at offset 0 leaves no room for a header, so the header file is rewritten
				// with data starting at 512 and the data is copied into it.
				df.setDataStart(512.0);
				df.setDetached(0);
				df.setDataSize(0.0);
				df.close();
				outFileUrl = FileUtil.toLocalFileName(dfUrl);
				BaseFile bfData =  new BaseFile(M, dataSourceUrl);
				bfData.open();
				df.open();
				xferData(bfData, df, (int) dataSize);
				df.setDataSize(dataSize);
				df.close();
				bfData.close();
				BaseFile.delete(dataSourceUrl);
			}
		}
	}
	
	/**
	 * Copies exactly nXfer bytes. The buffer is at least nXfer long, so writes are cut to the
	 * remaining count.
	 */
	private void xferData(BaseFile bfData, DataFile df, int nXfer) {
		double pause = M != null ? M.pause : .0125;
		byte dataXferBuf[] = new byte[Math.max(nXfer, BaseFile.BUFFER_SIZE)];
		while (nXfer > 0) {
			int bytesRead = bfData.read(dataXferBuf, 0, dataXferBuf.length);
			// A read of zero bytes waits pause seconds (M.pause, or 0.0125 without M) and tries
			// again; end of stream is reported as an error.
			if (bytesRead == 0)
				Time.sleep(pause);
			else if (bytesRead < 0)
				M.error("FILE command unable to transfer full "+nXfer+" bytes from "+bfData.filename+" to "+df.filename);
			else {
				int numWrite = Math.min(nXfer, bytesRead);
				df.write(dataXferBuf, 0, numWrite);
				nXfer -= numWrite;
			}
		}
	}

	/**
	 * Opening in "rw" mode keeps the existing bytes and overwrites only the span written at
	 * seekLoc.
	 */
	private void overwriteFileSection(String fileUrl, long seekLoc, byte[] bytesToWrite) {
		RandomAccessFile detToTmpRAF = null;
		try {
			detToTmpRAF = new RandomAccessFile(fileUrl, "rw");
			detToTmpRAF.seek(seekLoc);
			detToTmpRAF.write(bytesToWrite);
		}
		catch (Exception e) {
			M.error("FILE overwrite File Section failed on "+fileUrl, e);
		}
		finally {
			try {
				if (detToTmpRAF != null) detToTmpRAF.close();
			} catch (IOException e) {
				M.error("FILE overwrite File Section failed in closing file/stream"+fileUrl, e);
			}
		}
	}

	private void overwriteFileSection(String fileUrl, long seekLoc, String sourceUrl, long sourceSeekLoc, int nxfer) {
		RandomAccessFile outRAF = null;
		FileInputStream sourceFIS = null;
		try {
			outRAF = new RandomAccessFile(fileUrl, "rw");
			outRAF.seek(seekLoc);
			sourceFIS = new FileInputStream(sourceUrl);
			int length;
			int numWrite;
			byte[] buffer = new byte[Math.min(nxfer, BaseFile.BUFFER_SIZE)];
			sourceFIS.skip(sourceSeekLoc);
			// Copies up to nxfer bytes starting at sourceSeekLoc in the source and stops early if
			// the source runs out.
			while (nxfer > 0 && (length = sourceFIS.read(buffer)) > 0) {
				numWrite = Math.min(nxfer, length);
				outRAF.write(buffer, 0, numWrite);
				nxfer -= numWrite;
			}
		}
		catch (Exception e) {
			M.error("FILE overwrite File Section failed on "+fileUrl, e);
		}
		finally {
			try {
				if (sourceFIS != null) sourceFIS.close();
				if (outRAF != null) outRAF.close();
			} catch (IOException e) {
				M.error("FILE overwrite File Section failed in closing file/stream"+fileUrl, e);
			}
		}
	}
}
