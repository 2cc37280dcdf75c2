package co.lorbemex.android.clean.entity.menu;

/**
 * The menus the API returns for one request: the whole tree, or the menu of a direct access key.
 */
public class MenuRoot {
    private final Menu[] menus;

    public MenuRoot(Menu[] menus) {
        this.menus = menus != null ? menus : new Menu[0];
    }

    public Menu[] getMenus() {
        return menus;
    }
}
