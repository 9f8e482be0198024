/*
 * Builds JSON text by joining strings. The pair helpers make "key":value pieces and can add a
 * trailing comma. The append helpers add a leading comma. Js_Object and Js_Array wrap the joined
 * pieces in braces or brackets. Callers set the isEnd or isBegin flags so that commas fall only
 * between items.
 */
package com.ZallaVio.tools;

public class JsUtil {
	public static String Js_Object(String elements){ 
		return "{"+elements+"}";
	}

	//此方法完成字符串列表向js格式的转化
	public static String Js_Array(String elements){
		return "["+elements+"]";
	}

	//此方法完成当个js格式组件的生成
	public static String Js_Pair(String key,Object value){
		String retString = "\""+key+"\":";
		// Integer and Boolean values are written bare and anything else is quoted after toString,
		// so Js_Pair("code",4) gives "code":4 while Js_Pair("code","4") gives "code":"4".
		if (value instanceof Integer){
			retString += value.toString();
		}else if (value instanceof Boolean){
			retString += value.toString();
		}else{
			retString += "\"" + value.toString() + "\"";
		}
		
		return retString;
	}

	//此方法完成当个js格式组件的生成
	public static String Js_Pair(String key,Object value,Boolean isEnd){
		String retString = Js_Pair(key,value);
		if (!isEnd){
			retString += ",";
		}

		return retString;
	}

	public static String Js_PairObj(String key,String value,Boolean isEnd){
		// The value goes in unchanged, so it must already be JSON text, such as the output of
		// Js_Array or Js_Object.
		String retString = "\""+key+"\":" + value;
		
		if (!isEnd){
			retString += ",";
		}

		return retString;
	}

	public static String Js_Append(Object content,Boolean isBegin){
		String retString = "";
	
		if (!isBegin){
			retString += ",";
		}

		retString += content.toString(); 
		return retString;
	}	

	public static String Js_AppendString(String content,Boolean isBegin){
		String retString = "";
	
		if (!isBegin){
			retString += ",";
		}

		retString += "\"" + content.toString() + "\""; 
		return retString;
	}	
}
