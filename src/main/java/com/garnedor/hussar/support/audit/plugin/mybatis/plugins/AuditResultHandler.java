/*
 * Implements the MyBatis result handler by printing each result context to standard output; it
 * keeps nothing.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.plugins;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class AuditResultHandler implements ResultHandler {

	public void handleResult(ResultContext resultContext) {
		System.out.println(resultContext);
	}

}
