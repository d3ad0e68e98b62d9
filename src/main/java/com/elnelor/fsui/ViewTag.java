/*
 * Plain holder pairing a string tag and label with an index.
 */
package com.elnelor.fsui;

class ViewTag{
    String tag;
    int index;
    String label;
}
