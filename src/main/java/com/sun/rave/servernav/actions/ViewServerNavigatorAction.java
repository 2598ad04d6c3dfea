/*
 * Exposes a NetBeans action that calls install on the instance returned by
 * ServerNavigator.getInstance(), with a bundle-localized name, a tab icon and default help.
 */
package com.sun.rave.servernav.actions;

import com.sun.rave.servernav.ServerNavigator;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

public class ViewServerNavigatorAction extends CallableSystemAction {

    public void performAction() {
       ServerNavigator.getInstance().install();
    }


    public String getName() {
        // The label is looked up under LBL_ServerNavigator in the resource bundle of this class's
        // package.
        return NbBundle.getMessage(ViewServerNavigatorAction.class,"LBL_ServerNavigator");
    }

    protected String iconResource() {
        return "com/sun/rave/servernav/resources/servernavigator_tab.png";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returning false makes performAction run synchronously on the invoking thread rather than in
     * the background.
     */
    protected boolean asynchronous() {
        return false;
    }


}
