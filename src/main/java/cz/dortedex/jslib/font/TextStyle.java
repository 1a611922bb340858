package cz.dortedex.jslib.font;

/**
 * Interface accessing a text style.
 */
public interface TextStyle 
{
    /**
     * Getter.
     * @return the name of the style.
     */
    String getName();
    
    /**
     * Getter.
     * @return the name of the font file.
     */
    String getFontName();
}
