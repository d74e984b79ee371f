/*
 * Abstract Canvas subclass with no members of its own.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas
{
}
