/*
 * Plain data for a class: its id, texts and image names as public fields, with NullClasse for an
 * unknown one.
 */
package fr.velsara.mywonderland.models.data;

public class Classe {
    public int id;
    public String name, description, image, marker, thumb, accronyme, imgAccronyme, background;

    /**
     * Stands for an unknown class: empty texts, and no image URL so image loaders show nothing.
     */
    public static class NullClasse extends Classe {
        public NullClasse() {
            name = "";
            description = "";
            accronyme = "";
        }
    }
}
