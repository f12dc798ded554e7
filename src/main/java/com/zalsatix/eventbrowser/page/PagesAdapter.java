/*
 * Builds the pager fragment for each page node held in the base adapter's currentNodes list, and
 * maps fragments back to their page nodes. A page with a single item is not wrapped in a page
 * fragment: its only child gets a fragment of its own type. That is why getNodeFromFragment maps a
 * child back to its parent and refreshItem hands a fragment either the page or its first child.
 * The tab title, icon and badge queries each read the Page model at the given position.
 */
package com.zalsatix.eventbrowser.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.livestream.AnimationFragment;
import com.zalsatix.eventbrowser.utils.BaseDynamicAdapter;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;

import java.util.List;

public class PagesAdapter extends BaseDynamicAdapter {

  public PagesAdapter(FragmentManager fragmentManager, List<Node> pageNodes) {
    super(fragmentManager, pageNodes);
  }

  @Override
  protected Fragment createFragmentFromNode(Node node) {
    Fragment fragment;
    Bundle bundle = new Bundle();
    // Multi-item pages pass the page node itself, while single-item pages pass their first child,
    // so the model must be a Page and a single-item page must have at least one child, or get(0)
    // throws.
    if (!((Page) node.getModel()).isSingleItemPage()) {
      bundle.putSerializable("node", node);
      fragment = IliApplication.getInstance().getDispatcher().getPageFragmentInstance();
    } else {
      Node child = node.getChildren().get(0);
      NodeType type = child.getType();
      bundle.putSerializable("node", child);
      if (type == NodeType.Tile) {
        fragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
      } else if (type == NodeType.Chat) {
        fragment = IliApplication.getInstance().getDispatcher().getChatFragmentInstance();
      } else if (type == NodeType.TileList) {
        fragment = IliApplication.getInstance().getDispatcher().getTileListFragmentInstance();
        // The list's kind is the start of its node id ("tilist5"): only event lists poll.
        bundle.putBoolean("static_list", child.getId().startsWith("tilist"));
        // The three id prefixes are disjoint, so at most one flag is true; for example an id of
        // "catilist2" sets only categories_list.
        bundle.putBoolean("categories_list", child.getId().startsWith("catilist"));
        bundle.putBoolean("none", child.getId().startsWith("tilelist"));
      } else if (type == NodeType.LiveStream) {
        fragment = IliApplication.getInstance().getDispatcher().getLiveStreamFragmentInstance();
      } else {
        // A Page nested as the only child, or any other node type, ends here.
        throw new IllegalStateException(
            "Unsupported node type: \"" + type + "\", or node type == Page");
      }
    }
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected Node getNodeFromFragment(Fragment fragment) {
    if (!(fragment instanceof IliNodeHelper)) {
      throw new IllegalStateException("Fragment must implement IliNodeHelper");
    }
    Node node = ((IliNodeHelper) fragment).getNode();
    // This reverses the choice made in createFragmentFromNode, so a fragment showing a single
    // child resolves to its page and the base adapter can find its position.
    return node.getType() != NodeType.Page ? node.getParent() : node;
  }

  @Override
  protected void refreshItem(Fragment f, int i) {
    if (!(f instanceof IliNodeHelper)) {
      throw new IllegalStateException("Fragment must implement IliNodeHelper");
    }
    IliNodeHelper helper = (IliNodeHelper) f;
    Node node = helper.getNode();
    // A fragment whose node is still null is left untouched.
    if (node != null) {
      // The fragment's current node type tells which form was created, so the new node at the same
      // position is given in that same form.
      if (node.getType() == NodeType.Page) {
        helper.setNode(currentNodes.get(i));
      } else {
        helper.setNode(currentNodes.get(i).getChildren().get(0));
      }
    }
  }

  @Override
  public CharSequence getPageTitle(int i) {
    String title = ((Page) currentNodes.get(i).getModel()).getTitle();

    //title cut
    final int MAX_TEXT_LENGTH = 15;
    // For example, a 20-character title keeps its first 12 characters plus "...", 15 in total; a
    // title of exactly 15 is kept whole.
    if (title.length() > MAX_TEXT_LENGTH) {
      StringBuilder builder = new StringBuilder();
      builder.append(title.subSequence(0, MAX_TEXT_LENGTH - 3));
      builder.append("...");
      title = builder.toString();
    }

    return title;
  }

  public boolean hasNotifications(int i) {
    Page page = (Page) currentNodes.get(i).getModel();
    IliPreferencesManager preferencesManager =
        IliApplication.getInstance().getPreferencesManager();
    // The page's own "menu" badge is checked before its squares, and the first badge found returns
    // true.
    if (preferencesManager.hasBadge("menu", page.getId())) {
      return true;
    }
    List<Square> squares = page.getAllSquares();
    for (Square square : squares) {
      if (preferencesManager.hasBadgeForSquare(square)) {
        return true;
      }
    }
    return false;
  }

  public boolean shouldBeNotified(int i) {
    return IliApplication.getInstance().getNotificationTracker()
        .shouldBeNotified(null, currentNodes.get(i));
  }

  public String getTabIconUrl(int i) {
    return ((Page) currentNodes.get(i).getModel()).getTabIcon();
  }

  public Integer getTabIconWidth(int i) {
    return ((Page) currentNodes.get(i).getModel()).getTabIconWidth();
  }

  public Integer getTabIconHeight(int i) {
    return ((Page) currentNodes.get(i).getModel()).getTabIconHeight();
  }

  public boolean getTabIconIsMask(int i) {
    return ((Page) currentNodes.get(i).getModel()).getTabIconIsMask();
  }

  public boolean getTabTitleHidden(int i) {
    return ((Page) currentNodes.get(i).getModel()).getTabTitleHidden();
  }

  @Override
  public void openTile(Node tile, String pageId) {
    Fragment currentFragment = getCurrentFragment();
    if (currentFragment != null) {
      // Only an AnimationFragment can open a tile; for any other fragment, or none, the call does
      // nothing.
      if (currentFragment instanceof AnimationFragment) {
        ((AnimationFragment)currentFragment).openTile(tile);
      }
    }
  }
}
