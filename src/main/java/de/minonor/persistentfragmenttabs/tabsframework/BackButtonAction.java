/*
 * Callback contract with a single no-argument method, run to handle a back action.
 */
package de.minonor.persistentfragmenttabs.tabsframework;

interface BackButtonAction
{
    public void back();
}
