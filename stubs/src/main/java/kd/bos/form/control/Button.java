// Stand-in for the kd.bos host: a button.
package kd.bos.form.control;

public class Button extends Control {
}
