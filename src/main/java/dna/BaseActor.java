package dna;

import akka.actor.UntypedActor;

/**
 * Base class of the back end's actors.
 */
public abstract class BaseActor extends UntypedActor {
}
