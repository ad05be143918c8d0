/*
 * Receives remote calls for the one remote method, dynaBeanHandler, reads its single DynaData
 * argument, passes it to the ComServerVantageImpl target and sends back an empty normal result.
 * dispatch first checks which method was called: a negative operation number must carry the one
 * accepted method hash and then becomes operation 0, while a non-negative number needs the
 * interface hash to match. getOperations hands out a copy of the one-entry operation table.
 */
package com.telvetor.vantage.comserver.vantageif;

/**
 * RMI skeleton dispatching remote dynaBeanHandler calls to
 * ComServerVantageImpl.
 */
public final class ComServerVantageImpl_Skel
    implements java.rmi.server.Skeleton
{
    /**
     * The position of each entry is the operation number that dispatch switches on, so only index
     * 0 exists.
     */
    private static final java.rmi.server.Operation[] operations = {
     new java.rmi.server.Operation("void dynaBeanHandler(com.telvetor.vantage.comserver.commons.com.comdata.DynaData)")};

    private static final long interfaceHash = -6155500914154876228L;

    public java.rmi.server.Operation[] getOperations() {
        // A copy is returned so that callers cannot change the shared static table.
        return operations.clone();
    }

    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall call, int opnum, long hash)
        throws java.lang.Exception
    {
        if (opnum < 0) {
    	    // A negative opnum means the caller named the method by hash, and only this one hash
    	    // is accepted.
    	    if (hash == -4691147957451203939L) {
                opnum=0;
            } else {
    	        throw new java.rmi.UnmarshalException("invalid method hash");
            }
        } else {
            if (hash != interfaceHash)
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        }

        // A target of any other class fails here with a ClassCastException before any argument is
        // read.
        com.telvetor.vantage.comserver.vantageif.ComServerVantageImpl server = (com.telvetor.vantage.comserver.vantageif.ComServerVantageImpl) remote;
        switch (opnum) {
            case 0: // dynaBeanHandler
            {
                com.telvetor.vantage.comserver.commons.com.comdata.DynaData dynaBean;
                try {
                    java.io.ObjectInput in = call.getInputStream();
                    dynaBean = (com.telvetor.vantage.comserver.commons.com.comdata.DynaData) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
 	            	// The input stream is released whether or not the read succeeded, and before
 	            	// the handler runs.
 	            	call.releaseInputStream();
		        }
		        server.dynaBeanHandler(dynaBean);
                try {
                    // true marks a normal return, and nothing follows the header because the
                    // method returns void.
                    call.getResultStream(true);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            default:
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
}
