/*
 * Builds the SQL statement that writes a given identity hash into room_master_table, replacing any
 * row with the same id.
 */
package unnamed;

public abstract class RoomMasterQueries {

    public static String buildInsertIdentityQuery(String newIdentityHash) {
        return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + newIdentityHash + "')";
    }
}
