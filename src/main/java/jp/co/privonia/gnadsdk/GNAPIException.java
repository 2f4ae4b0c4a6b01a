package jp.co.privonia.gnadsdk;

/**
 * Thrown when the ads JSON can't be read as banners, or holds none.
 */
class GNAPIException extends Exception
{
    enum Type { INVALID_BANNER_DATA, BANNER_EMPTY }

    GNAPIException(Type type)
    {
        // The message is just the type's name, e.g. "BANNER_EMPTY".
        super(type.name());
    }

    GNAPIException(Type type, Throwable cause)
    {
        super(type.name(), cause);
    }
}
