/*
 * Stand-in for com.lidroid.xutils.db.sqlite.SqlInfo (xUtils 2, not served by the registry): one SQL
 * statement and its bind values, in order.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlInfo {
    private String sql;
    private final List<Object> bindArgs = new ArrayList<>();

    public SqlInfo() {
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void addBindArgs(Object... args) {
        if (args != null) {
            Collections.addAll(bindArgs, args);
        }
    }

    /** The bind values as text, as SQLite receives them; null when there are none. */
    public String[] getBindArgsAsStrArray() {
        if (bindArgs.isEmpty()) {
            return null;
        }
        String[] strings = new String[bindArgs.size()];
        for (int i = 0; i < strings.length; i++) {
            Object arg = bindArgs.get(i);
            strings[i] = arg == null ? null : arg.toString();
        }
        return strings;
    }
}
