/*
 * Checks that PrefixTreeBuilder applies batches of prefixed-ACL additions and removals to a prefix
 * tree and returns a new root, leaving the input tree unchanged. Branch nodes without ACLs hold
 * the common prefix of their children. Nodes left empty are dropped, and a branch left with a
 * single child is replaced by that child. Trees are compared through the compact text rendering
 * built by shape.
 */
package org.apache.kafka.metadata.authorizer;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PrefixTreeBuilderTest {

    /**
     * The empty tree is a root with an empty name and no ACLs, so shape renders it as the empty
     * string.
     */
    private static final PrefixNode ROOT = new PrefixNode("", ResourceAcls.EMPTY);

    private static StandardAcl acl(String name) {
        return new StandardAcl(name, PatternType.PREFIXED, "User:a", "*", AclOperation.READ, AclPermissionType.ALLOW);
    }

    /** Applies "+name" additions and "-name" removals in one build. */
    private static PrefixNode build(PrefixNode root, String... changes) {
        PrefixTreeBuilder builder = new PrefixTreeBuilder();
        for (String c : changes) {
            // The first character picks the operation, and the rest of the string is the resource
            // name.
            if (c.charAt(0) == '+') builder.newAddition(acl(c.substring(1)));
            else builder.newRemoval(acl(c.substring(1)));
        }
        return builder.build(root);
    }

    /** name, "=" and the names of its ACLs, then each child in brackets ("!" when filed under another key). */
    private static String shape(PrefixNode node) {
        StringBuilder sb = new StringBuilder(node.name());
        node.resourceAcls().acls().forEach(a -> sb.append('=').append(a.resourceName()));
        node.children().forEach((k, c) -> sb.append(k.equals(c.name()) ? "(" : "(!").append(shape(c)).append(')'));
        return sb.toString();
    }

    @Test
    void additionsTakeEachChildrenUpdateCase() {
        PrefixNode r1 = build(ROOT, "+abcy");
        assertEquals("(abcy=abcy)", shape(r1));
        PrefixNode r2 = build(r1, "+abcx");
        // Adding abcx beside abcy creates a branch abc, their common prefix, with no ACLs of its
        // own.
        assertEquals("(abc(abcx=abcx)(abcy=abcy))", shape(r2));
        PrefixNode r3 = build(r2, "+ab");
        // ab is a prefix of abc, so it becomes the parent of that branch.
        assertEquals("(ab=ab(abc(abcx=abcx)(abcy=abcy)))", shape(r3));
        PrefixNode r4 = build(r3, "+abc", "+abcxz", "+b");
        assertEquals("(ab=ab(abc=abc(abcx=abcx(abcxz=abcxz))(abcy=abcy)))(b=b)", shape(r4));
        // The same ACLs added in another order in one batch give an equal tree, so the result does
        // not depend on the order of changes.
        assertEquals(r4, build(ROOT, "+b", "+abcxz", "+abcy", "+abc", "+ab", "+abcx"));

        // The earlier roots still render as before, so build never changed the tree it was given.
        assertEquals("", shape(ROOT));
        assertEquals("(abcy=abcy)", shape(r1));
        assertEquals("(abc(abcx=abcx)(abcy=abcy))", shape(r2));
    }

    @Test
    void removalsDropEmptiedNodesAndLiftOnlyChildren() {
        PrefixNode r4 = build(ROOT, "+ab", "+abc", "+abcx", "+abcxz", "+abcy", "+b");
        PrefixNode r5 = build(r4, "-abcxz", "-abc");
        // abc loses its ACL but stays as a branch because it still has two children, while abcxz
        // is removed once empty.
        assertEquals("(ab=ab(abc(abcx=abcx)(abcy=abcy)))(b=b)", shape(r5));
        PrefixNode r6 = build(r5, "-abcy");
        // With abcy gone, abc has only one child, so abcx is lifted straight under ab.
        assertEquals("(ab=ab(abcx=abcx))(b=b)", shape(r6));
        PrefixNode r7 = build(r6, "-ab", "+b", "-b");
        // Adding and removing b in one batch cancels out, and dropping ab moves its only child up
        // to the root.
        assertEquals("(abcx=abcx)", shape(r7));
        assertEquals("", shape(build(r7, "-abcx")));
        assertEquals("(ab=ab(abc(abcx=abcx)(abcy=abcy)))(b=b)", shape(r5));

        PrefixNode r8 = build(build(ROOT, "+abc"), "+ab", "-ab");
        // Adding and removing ab in the same batch leaves no empty ab node behind.
        assertEquals("(abc=abc)", shape(r8));
        assertEquals("(ab(abc=abc)(abd=abd))", shape(build(r8, "+abd")));
    }

    @Test
    void createRefusesChangeOutsideParentPrefix() {
        // A child named ac does not start with the parent's prefix ab, so create throws.
        assertThrows(RuntimeException.class, () -> PrefixTreeBuilder.ChildrenUpdate.create(
            new PrefixNode("ab", ResourceAcls.EMPTY), "ac", null, null));
    }
}
