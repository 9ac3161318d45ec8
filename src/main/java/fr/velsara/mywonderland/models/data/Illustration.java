/*
 * Plain data naming an illustration's class, its id and its image paths.
 */
package fr.velsara.mywonderland.models.data;

public class Illustration {
    /**
     * 0 for an illustration shared by every class.
     */
    public int classe, id;
    public String path, thumb;
}
