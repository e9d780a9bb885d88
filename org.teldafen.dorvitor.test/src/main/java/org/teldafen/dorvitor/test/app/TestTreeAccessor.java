/*
 * Answers the catalogue of tests that the deployed modules offer. Without an id, it builds a
 * spaces tree: for each module whose source folder holds etc/system/Tests.xml, it adds a space
 * node carrying the id and version of the module's first public space and copies of that file's
 * test nodes. With an id, it sources that same listing through active:testTree and answers the
 * first test whose trimmed id equals the argument, together with its space, version, uri and name.
 * If no test matches, it throws Test Not Found.
 */
package org.teldafen.dorvitor.test.app;

import java.io.File;

import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpaceWithIdentity;

/**
 * Lists the tests that the deployed modules offer in etc/system/Tests.xml (active:testTree), and
 * gives one of them by id with its space (active:testEntry).
 */
public class TestTreeAccessor extends StandardAccessorImpl
{
    public TestTreeAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        String id = aContext.getThisRequest().getArgumentValue("id");
        HDSBuilder b = new HDSBuilder();
        if (id == null)
        {
            b.pushNode("spaces");
            for (IModule m : ModuleManager.getSingleton().getModules())
            {
                String tests = new File(new File(m.getSource()), "etc/system/Tests.xml").toURI().toString();
                // Modules whose source folder has no Tests.xml are left out of the tree.
                if (aContext.exists(tests))
                {
                    ISpaceWithIdentity s = m.getPublicSpaces()[0];
                    b.pushNode("space").addNode("id", s.getIdentifier()).addNode("version", s.getVersion()).pushNode("tests");
                    for (IHDSNode t : aContext.source(tests, IHDSNode.class).getNodes("/tests/test"))
                    {
                        b.importNode(t);
                    }
                    // Pops out of tests and then out of space, so the next module's space becomes
                    // a sibling under spaces.
                    b.popNode().popNode();
                }
            }
            aContext.createResponseFrom(b.popNode().getRoot()).setExpiry(INKFResponse.EXPIRY_ALWAYS);
            return;
        }
        // Looks the test up in the same listing that active:testTree answers, rather than walking
        // the modules again.
        IHDSNode tree = aContext.source("active:testTree", IHDSNode.class);
        for (IHDSNode t : tree.getNodes("/spaces/space/tests/test"))
        {
            // The id is trimmed, so whitespace around it in Tests.xml does not prevent a match.
            if (id.equals(String.valueOf(t.getFirstValue("id")).trim()))
            {
                // The parent of a test is the tests node, and its parent is the space that carries
                // the id and version.
                IHDSNode s = t.getParent().getParent();
                b.pushNode("test").addNode("space", s.getFirstValue("id")).addNode("version", s.getFirstValue("version"));
                b.addNode("uri", t.getFirstValue("uri")).addNode("name", t.getFirstValue("name"));
                aContext.createResponseFrom(b.popNode().getRoot()).setExpiry(INKFResponse.EXPIRY_ALWAYS);
                return;
            }
        }
        // Also reached when no module offers any tests.
        throw new NKFException("Test Not Found", "No test with id " + id);
    }
}
