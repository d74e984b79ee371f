// Stand-in for JSR-211's ActionNameMap (MicroEmulator has no JSR-211): a type ChapiSupport passes as null.
package javax.microedition.content;

public final class ActionNameMap
{
}
