/*
 * Splits a versioned SQL script into statements. A line of the form "-- version N [tag]
 * [terminator]" opens block N. Statements are collected only in blocks whose N exceeds
 * skipVersionPosition, and each is sent to Callback.parse with its block number and tag.
 * Callback.updateVersion runs as each such block ends. The reader is closed on both return and
 * failure.
 */
package com.brasavo.framework.db;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.StringTokenizer;

/**
 * 数据库维护结构SQL解析器:<br>
 *  显示版本:
 *     -- version 1 system ;<br>
 *  当解析到 "--" ,　提取关键字"version" 的版本号<br>
 * 
 */
public class DatabseStructSqlParser {
 
	/**
	 *  
	 * @param sqlReader
	 * @param skipVersionPosition 起始版本号
	 * @param callback 解析回调
	 * @throws Exception
	 */
	public static void parse(Reader sqlReader,int skipVersionPosition,Callback callback) throws Exception{
		try{
			BufferedReader reader=new BufferedReader(sqlReader);
			int oldVersion=skipVersionPosition;
			int lastVersion=skipVersionPosition;
			String line;
			boolean skip=true;
			StringBuilder buf=null;
			String commentStart="--";//注释开始符
			String defaultTerminator=";";//sql 结束符
			String versionKeyword="version";//版本标识符
			String terminator=defaultTerminator;//sql 结束符
			String serverOrClient=null;
			while((line=reader.readLine())!=null){
				line= line.trim();
				if(line.startsWith(commentStart)){
					//提取关键字和值
					StringTokenizer tokens=new StringTokenizer(line); 
					int index=0;
					int newVersion=0;
					String headerTerminator=null;
					while(tokens.hasMoreTokens()){
						String value=tokens.nextToken();
						if(index==1&&!versionKeyword.equals(value)){
							break;
						}else if(index==2){
							newVersion=Integer.parseInt(value);	
							serverOrClient=null;// each header sets its own tag
						}else if(index==3){
							serverOrClient=value;	
						}else if(index==4){
							headerTerminator=value;	
						}
						index++;
					}
					// Fewer than three tokens, or a second token other than version, marks a plain
					// comment. For "-- version 5 server $$" the version is 5, the tag is server
					// and the terminator is $$.
					if(index<3){
						continue;
					}
					// The terminator applies from this header on, even for a skipped block, and it
					// reverts to ; when none is given.
					if(headerTerminator!=null&&headerTerminator.length()>0){
						terminator=headerTerminator;
					}else{
						terminator=defaultTerminator;
					}
					// With skip 2 and headers 1, 3 and 4: block 1 is read past, block 3 starts
					// parsing, header 4 reports updateVersion(2,3), and end of input reports
					// updateVersion(3,4). An unfinished statement is dropped when a new block
					// opens.
					if(newVersion>skipVersionPosition){ 
						buf=null;
						if(skip){
							skip=false;
						}else{
							callback.updateVersion(oldVersion,lastVersion);
							oldVersion=lastVersion;
						}
						lastVersion=newVersion;
						
					}  
				}else{
					if(!skip&&line.length()>0){
						if(buf==null){
							buf=new StringBuilder(256);
						}
						// A statement may span lines, which are joined by single spaces, and the
						// terminator stays in the text passed on.
						if(line.endsWith(terminator)){
							buf.append(line);
							callback.parse(buf.toString(), lastVersion,serverOrClient);
							buf=null;
						}else{
							buf.append(line).append(' ');
						}
					}
				}
			} 
			// A last statement without its terminator is still passed on.
			if(buf!=null){
				callback.parse(buf.toString().trim(), lastVersion,serverOrClient);
			}
			if(lastVersion>oldVersion){
				callback.updateVersion(oldVersion, lastVersion);
			}
			
		}finally{
			sqlReader.close();
		}
	}
 
	public interface Callback{
		public void parse(String sql,int version,String serverOrClient) throws Exception;
		public void updateVersion(int oldVersion,int newVersion) ;
	}
}
