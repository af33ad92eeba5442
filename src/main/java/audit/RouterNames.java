package audit;

/**
 * Names of the routers that Sqs starts in the actor system, looked up as "/user/" plus the name.
 */
public enum RouterNames {
    PUT_DNA_ACCOUNT_INTO_QUEUE_ROUTER,
    REPLACE_DNA_ACCOUNT_INTO_TEMP_QUEUE_BROUDCAST_ROUTER,
    REPLACE_DNA_ACCOUNT_INTO_QUEUE_FROM_TEMP_QUEUE_BROUDCAST_ROUTER
}
