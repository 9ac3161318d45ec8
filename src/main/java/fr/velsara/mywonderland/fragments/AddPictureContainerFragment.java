/*
 * Container whose initial child is AddPictureFragment, added without a back stack entry.
 */
package fr.velsara.mywonderland.fragments;

public class AddPictureContainerFragment extends BaseContainerFragment{

    @Override
    protected void initView() {
        replaceFragment(new AddPictureFragment(), false);
    }

}
