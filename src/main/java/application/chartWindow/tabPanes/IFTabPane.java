/*
 * Contract for chart window tab panes: identity, default index, visibility, control disabling,
 * reset.
 */
package application.chartWindow.tabPanes;

public interface IFTabPane {

    String getUserData();
    int getDefaultIndex();
    void setVisible(boolean visibility);
    void controlsDisable(EnableType disable, boolean disableBool);
    void setToDefaultState();
}
