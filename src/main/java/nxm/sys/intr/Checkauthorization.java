/*
 * Decides whether a user is authorized and stores the boolean under a results label, AUTHORIZED by
 * default. A non-empty JSONRESPONSE is checked for the USERATTR attributes. Otherwise, with
 * neither project nor group given, the attributes fetched for USERDN must satisfy every USERATTR
 * entry. Otherwise both project and group are required, and the DN is checked against that group
 * and project. /ALLOWPARTIAL is passed to both attribute checks.
 */
package nxm.sys.intr;

import java.util.Iterator;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.SSLUtilities;

/**
 * Check for authorizations for a specified group within a project of X-Midas.
 *
 */
public class Checkauthorization extends Intrinsic
{
    @Override
    public int open()
    {
        // Cleared first so that every path reaching the results write starts from false.
        authorized = false;

        String label = MA.getU("LABEL","AUTHORIZED");
        userDN = MA.getCS("USERDN");
        attrValueTbl = MA.getTable("USERATTR", null);

        if (DEBUG && attrValueTbl != null)
        {
            M.info("____Attributelogin: attrValueTbl: " + attrValueTbl.toString());
        }

        allowPartialMatch = MA.getState("/ALLOWPARTIAL", false);

        project = MA.getCS("PROJECT");
        group = MA.getCS("GROUP");

        jsonResponse = MA.getCS("JSONRESPONSE");
        jsonPathProps = MA.getCS("JSONPATHPROPS");

        if (!jsonResponse.isEmpty())
        {
            if (!jsonPathProps.isEmpty())
                SSLUtilities.overideJsonKeyPaths(jsonPathProps);

            authorized = SSLUtilities.verifyJsonHasAttributes(jsonResponse, attrValueTbl, allowPartialMatch);
        }
        else if (project.isEmpty() && group.isEmpty())
        {
            M.info("Support of REST service based authorization is deprecated, and current standard queries require additional logic.");
            CharSequence clientAttributes = SSLUtilities.getClientAttributes(userDN);
            if (DEBUG) { M.info("____Attributelogin: clientAttributes:" + clientAttributes); }

            boolean noAttributeFailures = true;
            if (attrValueTbl != null)
            {
                // The loop stops at the first attribute that fails. With table {A, B}, if A fails,
                // B is never checked.
                for( Iterator iterator = attrValueTbl.iterator(); iterator.hasNext();)
                {
                    String attr = (String) iterator.next();
                    boolean thisAttributeIsValid = SSLUtilities.verifyUserAttribute(clientAttributes, attr, attrValueTbl.get(attr), allowPartialMatch);

                    if (DEBUG) { M.info ("____Attributelogin: attr:" + attr + " value:" + attrValueTbl.get(attr) + " valid:" + thisAttributeIsValid);}

                    if (!thisAttributeIsValid)
                    {
                        noAttributeFailures = false;
                        break;
                    }
                }

                // A null attribute lookup denies access even when every attribute check passed.
                authorized = noAttributeFailures && clientAttributes != null;
            }
            else
            {
                // This is a fail safe to ensure a user only passes on the service if they return an empty set in the current query. 
                authorized = clientAttributes != null && clientAttributes.length() == 0;
            }
        }
        else
        {
            M.info("Support of REST service based authorization is deprecated, and current standard queries require additional logic.");

            // Giving only one of project or group is an error. The method returns before the label
            // is written, so the stored result is left unchanged.
            if (project.isEmpty() || group.isEmpty())
            {

                M.error("Attributelogin PROJ_GROUP: must specify project and group to authenticate against");
                return 9;
            }

            if (DEBUG) { M.info("____Attributelogin: group: " + group + " project: " + project); }

            if (DEBUG) { M.info ("____Attributelogin userDN:" + userDN + " group:" + group + " project:" + project); }

            authorized = SSLUtilities.verifyGroupProject(userDN, group, project);
            if (DEBUG) { M.info("____Attributelogin: verified: " + authorized); }

        }

        if (label != null) MR.put (label, authorized);
        return 9;
    }

    private String userDN;
    private nxm.sys.lib.Table attrValueTbl;
    private String project;
    private String group;
    private String jsonResponse;
    private String jsonPathProps;
    private boolean allowPartialMatch;
    private boolean authorized;
    private boolean DEBUG = false;
}
