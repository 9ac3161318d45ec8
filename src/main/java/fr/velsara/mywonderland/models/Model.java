/*
 * Declares the app's SQLite database "wonder.db" on top of AbstractModel, with Profile as its only
 * table. onCreate fills the inherited tables and fields arrays from Profile's table name and field
 * definitions, so they are set before super.onCreate runs.
 */
package fr.velsara.mywonderland.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fr.velsara.commons.models.AbstractModel;
import fr.velsara.mywonderland.models.data.Profile;

public class Model extends AbstractModel {

    private static final String DB_NAME = "wonder.db";

    private static final String[] getTables() {
        return new String[] {
                Profile.getTable()
        };
    }

    private static final String[] getFieldDefinitions() {
        return new String[] {
                Profile.getFieldDefinitions()
        };
    }

    /**
     * The renew flag is passed to AbstractModel unchanged.
     */
    public Model(Context context, boolean renew) {
        super(context, renew, DB_NAME);
    }

    public Model(Context context) {
        super(context, DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        tables = getTables();
        fields = getFieldDefinitions();

        super.onCreate(db);
    }
}
