/*
 * Data for a user profile, with getTable and getFieldDefinitions giving a table name and a column
 * list for a SQLite CREATE TABLE. Fields are plain getters and setters with no checks.
 */
package fr.velsara.mywonderland.models.data;

public class Profile {
    private int id, classe;
    /**
     * pass is held only in memory: the column list has no place for it.
     */
    private String displayName, mail, login, pass;
    private boolean hasAvatar;

    public static String getTable() {
        return "profile";
    }

    public static String getFieldDefinitions() {
        // displayName maps to display_name, and has_avatar is an INTEGER since SQLite has no
        // boolean type.
        return "id INTEGER PRIMARY KEY, login TEXT, display_name TEXT, mail TEXT, classe INTEGER, has_avatar INTEGER";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClasse() {
        return classe;
    }

    public void setClasse(int classe) {
        this.classe = classe;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public boolean getHasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
