import javax.microedition.lcdui.Graphics;

/*
    Each line of text is represented by an entry in lineStarts[]. The low 13 bits of each entry hold the index
    within 'text' where the line begins, the upper bits hold the line's alignment style:

    Line style = (lineStarts[i] & 0xe000)
    Line start within 'text' = (lineStarts[i] & 0x1fff)
*/

public final class ScrollingText
{

private TextFont font;

private int left;
public int top;
private int width;

/*
    Use extent to control the viewing area of the text, not to set the actual text height.
*/

public int extent;

private String text;
private short[] lineStarts;
private int scrollLine;

private static byte tickPeriod = 4;
private static byte downCounter;
private static byte upCounter;

/**************************************************************************************************/

/*
    0x0001 = needs repaint, 0x0002 = last line is visible, 0x0004 = all lines centered
*/

private static int flags;
private int dummyForAlignment = 0;

/*
    Set text and update the internal buffer with text position values.
*/

public final void setText( String wholeText, TextFont f, int maxWidth )
{
    short[] textStarts;
    textStarts = new short[ 30 ];

    text = wholeText;
    font = f;
    width = maxWidth;

    int index = 0;
    int lineWidth = 0;
    int lineStart = 0;
    int lineBreak = 0;
    // -2 means no space has been seen on this line, -1 that a space was just seen, and any value
    // of 0 or more is the index where the last word starts.
    int lastWordStart = -2;
    int lineCount = 0;
    char ch;
    short lineStyle = 0;
    short lastLineStyle = 0;

    while ( index < text.length() )
    {
        ch = text.charAt( index );
        
        if ( ch == '\\' )
        {
            char c2 = text.charAt( index + 1 );

            // \L, \C or any other letter selects the alignment, \| is a manual line break
            if ( c2 != '|' )
            {
                // The styles are 0 for left, 0x2000 for centered and 0x4000 for right. paint()
                // centers on bit 0x2000 and right-aligns any other non-zero style.
                lineStyle = ( c2 == 'L' ? (short)0 : ( c2 == 'C' ? (short)8192 : (short)16384 ) );
            }

            if ( c2 != '|' && index == 0 )
            {
                // A style code at the very start of the text applies to the first line
                lastLineStyle = lineStyle;
                index += 2; // ..so skip over the escape sequence
                lineStart = index;
                continue;
            }
            else
            {
                // Any other escape forces a line break: skip the escape sequence and
                // pretend that the current line is full
                index += 2;
                // An escape line break must not rewind to an earlier word, so the break falls
                // right after the escape.
                lastWordStart = -1;
                lineBreak = 1;
            }
        }
        else
        {
            if ( ch == ' ' )
            {
                lastWordStart = -1;

                // Skip leading spaces of a line
                if ( lineWidth == 0 )
                {
                    lineStart++;
                }
            }

            lineWidth += font.charWidth( ch ) + font.letterSpacing;

            if ( lineWidth > width )
            {
                // This line is full: it wraps at the start of the last word if there is one,
                // otherwise at the current character
                lineBreak = 1;
            }
            else
            {
                if ( lastWordStart == -1 && ch != ' ' )
                {
                    lastWordStart = index;
                }
            }
        }

        if ( lineBreak != 0 )
        {
            lineBreak = 0;

            // Each entry is start | style, so a line start must fit in the low 13 bits, which
            // means text positions below 8192.
            textStarts = KeyState.appendStart( (short)( lineStart | lastLineStyle ), textStarts, lineCount++ );

            // The style read before a break applies to the line after it, not to the line being
            // closed.
            lastLineStyle = lineStyle;

            // Rewinding index to the start of the last word makes that word be measured again as
            // the first word of the next line.
            lineStart = ( lastWordStart >= 0 ? lastWordStart : index );
            index = lineStart;
            lastWordStart = -2; // Reset both these now ..
            lineWidth = 0;
        }
        else
        {
            index++;
        }
    }

    // Need to add the last line to the buffer
    if ( lineWidth != 0 )
    {
            textStarts = KeyState.appendStart( (short)( lineStart | lastLineStyle ), textStarts, lineCount++ );
    }

    // We now know the exact number of lines in order to be able to assign the correct size to the buffer
    lineStarts = new short[ lineCount ];
    // The lines are copied into an array of the exact size, because getTextHeight() and paint()
    // use lineStarts.length as the line count.
    System.arraycopy( textStarts, 0, lineStarts, 0, lineCount );

    scrollLine = 0;
    downCounter = upCounter = 0;

    // flags is static, so new text resets the scroll and alignment state shared by every instance
    // and asks for a repaint.
    flags = 0x0001;

}

/*
    Set the positioning and viewing area for the text
*/

public final void setPosition( int x, int y, int extent )
{
    left = x;
    top = y;
    this.extent = extent;
}

/*
    All subsequent text is *globally* centered regardless of any escape chars; the flag argument is ignored.
*/

public static void setCentered( boolean flag )
{
flags |= 0x0004;
}

public final void centerVertically()
{
    int textHeight;
    if ( ( textHeight = getTextHeight() ) < extent )
    {
        int diff;
        // With extent 100 and text height 60, diff is 20, top moves down 20 and extent shrinks to
        // 80.
        top += ( diff = ( ( extent - textHeight ) / 2 ) );
        extent -= diff;
    }
}

public final int getTextHeight()
{
    return lineStarts.length * font.lineHeight;
}

/*
    Check if we need to repaint the text
*/

public static boolean needsRepaint()
{
    return ( ( flags & 0x0001 ) != 0 ? true : false );
}

public final boolean canScrollUp()
{
    return ( scrollLine != 0 ? true : false );
}

public static boolean hasMoreLines()
{
    return ( ( flags & 0x0002 ) == 0 ? true : false );
}

/*
    Process current state of the scroll keys
*/

public final void tick()
{
    if ( ( KeyState.keys & 1 ) != 0 )
    {
        // The post-decrement makes a fresh press act at once, then repeat every tickPeriod+1 ticks
        // while held; with 4 that is ticks 0, 5, 10.
        if ( downCounter-- == 0 )
        {
            downCounter = tickPeriod;

            if ( ( flags & 0x0002 ) == 0 )
            {
                scrollLine++;
                flags |= 0x0001;
            }
        }
    }
    else
    {
        downCounter = 0;
    }

    if ( ( KeyState.keys & 2 ) != 0 )
    {
        if ( upCounter-- == 0 )
        {
            upCounter = tickPeriod;
 
            if ( scrollLine != 0 )
            {
                scrollLine--;
                flags |= 0x0001;
                // Scrolling up clears the last-line-visible flag, so the down key works again
                // until paint() finds the end once more.
                flags &= 0xfffffffd;
            }
        }
    }
    else
    {
        upCounter = 0;
    }
}

/*
    Actually do the drawing.
*/

public final void paint( Graphics g )
{
    if ( ( flags & 0x0001 ) == 0 )
    {
        return; // No need to redraw
    }
    
    // The repaint flag is cleared before drawing, so a scroll made in the next tick() sets it
    // again.
    flags &= 0xfffffffe; // And mark the buffer as clean again ..

    int lineHeight = font.lineHeight;
    int last;

    // last is one past the final visible line; e.g. scrollLine 3, extent 50 and lineHeight 10 give
    // 8. Once it reaches the line count, flag 0x0002 is set, and tick() then stops scrolling down.
    if ( ( last = scrollLine + ( extent / lineHeight ) ) >= lineStarts.length )
    {
        last = lineStarts.length;
        flags |= 0x0002;
    }

    int xpos;
    int ypos;

    xpos = left;
    ypos = top;

	for ( int i = scrollLine; i < last; i++ )
	{
            short lineStyle;
            
            int length;
            int lastChar;
            int sliceWidth;

            length = ( ( lineStyle = lineStarts[ i ] ) & 0x1fff );

            // Length of this line up to the start of the next one, without the escape that ends
            // it and without trailing spaces
            length = ( i == lineStarts.length - 1 ? 
            text.length() : ( 
            (lineStarts[i+1] & 0x1fff) ) ) - length;

            if ( length > 1 && text.charAt( ( lineStarts[i] & 0x1fff ) + length - 2 ) == '\\' )
            {
                length -= 2;
            }
                
            lastChar = ( length > 0 ) ? text.charAt( ( lineStarts[i] & 0x1fff ) + length - 1 ) : 0;
            
            // Trailing spaces are left out so they do not count toward centered or right-aligned
            // width.
            while ( lastChar == ' ' )
            {
                length--;
                lastChar = ( length > 0 ) ? text.charAt( ( lineStarts[i] & 0x1fff ) + length - 1 ) : 0;
            }

            // Apply global centering or the line's own alignment
            if ( ( flags & 0x0004 ) != 0 )
            {
                sliceWidth = font.stringWidth( text, (lineStarts[i] & 0x1fff),  length );
                // Shift binds looser than minus, so this is (width - sliceWidth) / 2; width 100
                // and sliceWidth 60 add 20.
                xpos += width - sliceWidth >> 1;

            }
            else if ( ( lineStyle & 0xe000 ) != 0 )
            {
                sliceWidth = font.stringWidth( text, (lineStarts[i] & 0x1fff),  length );
                xpos += ( lineStyle & 0x2000 ) != 0 ? ( width - sliceWidth >> 1 ) :
                        ( width - sliceWidth );
            }

            font.drawString( g, xpos, ypos, text, (lineStarts[i] & 0x1fff), length );

            xpos = left;
            ypos += lineHeight;
	}
}

}
