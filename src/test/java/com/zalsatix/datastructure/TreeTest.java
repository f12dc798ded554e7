/*
 * Builds a content tree from a fixed JSON string, through Gson into TreeContent and then
 * buildTree, and checks the result. The tests cover page counts including hidden pages, child
 * lookups by id and type, breadth-first search, tile image URLs scaled to the screen width, and
 * that nodes survive being serialised into a Bundle and read back from a Parcel. Each test builds
 * its own tree.
 */
package com.zalsatix.datastructure;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Page;
import com.zalsatix.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The content tree as the backend's JSON builds it: pages, hidden pages, links, lookups and the
 * serialisation that Intents put nodes through.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {

    /**
     * Two pages, one of them hidden (p2). The home page has three squares, linking to event list
     * L1, tile T9 and page p2. L1 holds tile T1, and p2's square also links T1, so T1 appears in
     * the tree twice.
     */
    static final String JSON = "{\"pages\":["
            + "{\"_id\":\"p1\",\"title\":\"Home\",\"isHome\":true,\"squares\":["
            + "{\"_id\":\"s1\",\"linkTo\":\"event\",\"linkId\":\"L1\"},{\"_id\":\"s2\",\"linkTo\":\"tile\",\"linkId\":\"T9\"},"
            + "{\"_id\":\"s3\",\"linkTo\":\"menu\",\"linkId\":\"p2\"}]},"
            + "{\"_id\":\"p2\",\"title\":\"Hidden\",\"hidden\":true,\"squares\":[{\"_id\":\"s4\",\"linkTo\":\"tile\",\"linkId\":\"T1\"}]}],"
            + "\"tileLists\":[{\"_id\":\"L1\",\"title\":\"News\",\"tilesList\":[{\"_id\":\"T1\",\"title\":\"One\",\"image\":\"pic.png\"}]}],"
            + "\"tiles\":[{\"_id\":\"T9\",\"title\":\"Nine\",\"image\":\"/img/nine.png\"}]}";

    static Tree build() {
        return new Gson().fromJson(JSON, TreeContent.class).buildTree();
    }

    @Test
    public void buildsPagesLinksAndLookups() {
        Tree tree = build();
        assertEquals(2, tree.getPagesNodes().size());
        assertEquals(1, tree.getVisiblePagesNodes().size());
        // A node id is the type followed by the raw id, so page "p1" becomes "pagep1", in the same
        // way as "eventL1" and "tileT1" below.
        assertEquals("pagep1", tree.getHomeNode().getId());

        Node home = tree.getHomeNode();
        Node list = home.getChild("L1", "event");
        assertNotNull(list);
        assertSame(list, home.getChild("eventL1"));
        assertNull(home.getChild("L1", "tile"));
        assertEquals("tileT1", list.getChildren().get(0).getId());

        // The page square gives a child-less shortcut; the page model stays bound to its own node.
        Node shortcut = home.getChild("p2", "menu");
        assertTrue(shortcut.getChildren().isEmpty());
        assertSame(tree.getNode("p2", "page"), ((Page) shortcut.getModel()).getNode());

        // Breadth-first: the tile under the list (depth 3) and under the hidden page (depth 2).
        assertEquals(2, tree.getNodeListBFS("tileT1").size());
        // The shallower copy comes first: the T1 under hidden page p2 is at depth 2, ahead of the
        // T1 under list L1 at depth 3.
        assertSame(tree.getNode("p2", "page"), tree.getNodeListBFS("tileT1").get(0).getParent());
        // An id that matches nothing gives null, not an empty list.
        assertNull(tree.getNodeListBFS("tileNone"));
    }

    @Test
    public void scalesTileImagesOnce() {
        Tree tree = build();
        int width = IliApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        // A relative image name gets "_" plus the screen width plus "x" before its extension, so
        // "pic.png" on a 1080-pixel-wide screen becomes "pic_1080x.png". A path that starts with
        // "/" keeps its ending.
        assertEquals("pic_" + width + "x.png", ((Tile) tree.getNode("T1", "tile").getModel()).getImageUrl());
        assertTrue(((Tile) tree.getNode("T9", "tile").getModel()).getImageUrl().endsWith("/img/nine.png"));
    }

    @Test
    public void nodesEqualByIdAndSurviveAParcel() {
        Tree tree = build();
        Node tile = tree.getNode("T1", "tile");
        // Equality looks only at id and type: a bare node with a null model equals the built node,
        // and changing the type breaks equality.
        assertEquals(tile, new Node("T1", "tile", null));
        assertNotEquals(tile, new Node("T1", "event", null));

        Bundle bundle = new Bundle();
        bundle.putSerializable("node", tile);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader is set before getSerializable so that Node can be resolved when the
        // Bundle is read.
        read.setClassLoader(Node.class.getClassLoader());
        Node copy = (Node) read.getSerializable("node");

        // The copy is a new object but still carries the tile's model and a parent equal to the
        // original's.
        assertNotSame(tile, copy);
        assertEquals(tile, copy);
        assertEquals("One", ((Tile) copy.getModel()).getTitle());
        assertEquals(tile.getParent(), copy.getParent());
    }
}
