/*
 * Declares an empty public class with no fields or methods.
 */
package ixveTec.modules.uomChooser;

public class ChooseUOM {
}
