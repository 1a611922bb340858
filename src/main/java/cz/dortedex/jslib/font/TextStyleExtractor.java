package cz.dortedex.jslib.font;

/**
 * Extractor for reading text style values.
 */
public abstract class TextStyleExtractor
{
    /**
     * Getter.
     * @param name name of the text style.
     * @return text style information as TextStyle.
     */
    public TextStyle getTextStyle(String name)
    {
        // Returns the first style whose name equals the given one exactly, case-sensitive. Returns
        // null when none matches.
        TextStyle currentTextStyle = null;
        
        for (TextStyle style : getTextStyles())
        {
            if (!style.getName().equals(name))
            {
                continue;
            }
            
            currentTextStyle = style;
            break;
        }
        
        return currentTextStyle;
    }
    
    /**
     * {@link #getTextStyle(String)}
     * @return all text styles loaded into TextStyle objects.
     */
    public abstract TextStyle[] getTextStyles();
}
