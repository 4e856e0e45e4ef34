/*
 * Receives the newly chosen day as an MM/dd/yyyy string, or null.
 */
package com.tellaza.lighthouse.calendarselect;

public interface IDateChangeHandler {
    public void onDateChange(String newDate);
}
