/*
 * Single-method callback whose boolean flag GroupSessionInfoActivity reads as admin mode.
 */
package smile.m1project.sessions.groupsessions;

public interface AddMembers {

    void onListFragmentInteraction(boolean b);
}
