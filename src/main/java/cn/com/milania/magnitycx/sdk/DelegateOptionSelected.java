/*
 * Single callback reporting a chosen option and its integer value.
 */
package cn.com.milania.magnitycx.sdk;

public interface DelegateOptionSelected {
    void onOptionSelected(int option, int value);
}
