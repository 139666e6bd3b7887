package dataSource;

/**
 * Position of a retrieval from a Source, handed back to continue from it; the base Source returns
 * none.
 */
public class SourceControlBlock {
}
