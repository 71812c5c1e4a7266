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
		// Blocks are grouped under "-- version N [tag] [terminator]" headers; only blocks with N
		// above skipVersionPosition are passed on.
		try{
			BufferedReader reader=new BufferedReader(sqlReader);
			int oldVersion=skipVersionPosition;
			int lastVersion=skipVersionPosition;
			String line;
			boolean skip=true;
			StringBuilder buf=null;
			String kw="--";//注释开始符
			String emd=";";//sql 结束符
			String ver="version";//版本标识符
			String endHandle=emd;//sql 结束符
			String severOrClient=null;
			while((line=reader.readLine())!=null){
				line= line.trim();
				if(line.startsWith(kw)){
					//提取关键字和值
					StringTokenizer token=new StringTokenizer(line); 
					int index=0;
					int newVersion=0;
					String bc=null;
					while(token.hasMoreTokens()){
						String v=token.nextToken();
						if(index==1&&!ver.equals(v)){
							break;
						}else if(index==2){
							newVersion=Integer.parseInt(v);	
							severOrClient=null;// each header sets its own tag
						}else if(index==3){
							severOrClient=v;	
						}else if(index==4){
							bc=v;	
						}
						index++;
					}
					// Ordinary comments have fewer than three tokens and are ignored.
					if(index<3){
						continue;
					}
					if(bc!=null&&bc.length()>0){
						endHandle=bc;
					}else{
						endHandle=emd;
					}
					// Each later block reports the previous one as finished through updateVersion;
					// example: start 3, headers 4 then 5 give updateVersion(3,4) when 5 begins.
					if(newVersion>skipVersionPosition){ 
						// A statement left unterminated in the previous block is dropped.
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
					// Lines are joined with spaces until one ends with the current terminator,
					// then the whole statement is passed on.
					if(!skip&&line.length()>0){
						if(buf==null){
							buf=new StringBuilder(256);
						}
						if(line.endsWith(endHandle)){
							buf.append(line);
							callback.parse(buf.toString(), lastVersion,severOrClient);
							buf=null;
						}else{
							buf.append(line).append(' ');
						}
					}
				}
			} 
			// A last statement without its terminator is still passed on.
			if(buf!=null){
				callback.parse(buf.toString().trim(), lastVersion,severOrClient);
			}
			// Records the last block; nothing is reported when no block above the start version
			// was seen.
			if(lastVersion>oldVersion){
				callback.updateVersion(oldVersion, lastVersion);
			}
			
		}finally{
			sqlReader.close();
		}
	}
 
	public interface Callback{
		public void parse(String sql,int version,String severOrClient) throws Exception;
		public void updateVersion(int oldVersion,int newVersion) ;
	}
}
