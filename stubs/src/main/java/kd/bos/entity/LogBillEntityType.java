// Stand-in for the host platform's log bill entity type: a main entity whose rows are logs (definition flag "log": true).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class LogBillEntityType extends MainEntityType {

	public LogBillEntityType(String name, String alias, String dbRouteKey, LocaleString displayName) {
		super(name, alias, dbRouteKey, displayName);
	}
}
