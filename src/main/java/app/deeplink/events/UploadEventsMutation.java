/*
 * Describes a GraphQL mutation that uploads events, and parses its response. The constructor wraps
 * the required input in Variables. The request-body method writes operationName, the variables
 * JSON and the query document into a buffer. Data and UploadEvent hold the parsed response; each
 * has a static FIELDS table that its mapper uses for reading and its marshaller uses for writing.
 * DataMapper walks the uploadEvents list and hands each non-null element to UploadEventMapper,
 * which turns the raw status string into an EventStatus.
 */
package app.deeplink.events;

import app.common.util.text.MessageFormatter;
import app.deeplink.events.type.EventStatus;
import app.deeplink.events.type.UploadEventsInput;

import e.c.a.j.k_2;
import e.c.a.j.l_2;
import e.c.a.j.m_2;
import e.c.a.j.p;
import e.c.a.j.r;
import e.c.a.j.t.j_2;
import e.c.a.j.t.n_2;
import e.c.a.j.t.o;
import e.c.a.j.t.p.f_2;
import e.c.a.j.t.p.g_2;
import e.g.b.v.f0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import k.h_2;

public final class UploadEventsMutation implements k_2<UploadEventsMutation.Data,
        UploadEventsMutation.Data, UploadEventsMutation.Variables> {
    /**
     * The pattern "\\s *" matches one whitespace character followed by any spaces, and " " is
     * passed as the replacement. For example, a newline followed by four indent spaces forms one
     * match.
     */
    public static final String QUERY_DOCUMENT = new i.r.c_2("\\s *").a(
            "mutation UploadEvents($input: UploadEventsInput!) {\n" +
                    "  uploadEvents(input: $input) {\n" +
                    "    __typename\n" +
                    "    status\n" +
                    "    queueMessageId\n" +
                    "    shouldRetry\n" +
                    "  }\n" +
                    "}", " ");

    /**
     * The name is fixed at "UploadEvents". The request writer also writes that same literal
     * directly.
     */
    public static final m_2 OPERATION_NAME = new m_2() {
        public String a() {
            return "UploadEvents";
        }
    };

    public final Variables variables;

    /**
     * The input is checked with the message "input == null" and then wrapped as the single
     * variable.
     */
    public UploadEventsMutation(UploadEventsInput input) {
        o.a(input, "input == null");
        variables = new Variables(input);
    }

    public static Builder builder() {
        return new Builder();
    }

    public m_2 a() {
        return OPERATION_NAME;
    }

    public String b() {
        return "ac8edb265eb8427515a3b65db8b79615e0289d54991c68d9bba461de2d371b63";
    }

    public String c() {
        return QUERY_DOCUMENT;
    }

    /**
     * The response data is passed through by a cast, so it must already be a Data instance.
     */
    public Object a(l_2.a_2 data) {
        return (Data) data;
    }

    // Writes operation name, variables and query as the JSON request body
    public h_2 a(r scalarTypeAdapters) {
        try {
            k.e_2 buffer = new k.e_2();
            g_2 writer = g_2.h.a(buffer);
            try {
                // The object is written in order: operationName, variables and query. Each name
                // call comes before its value.
                writer.g = true;
                writer.i();
                writer.b("operationName");
                OPERATION_NAME.a();
                writer.c("UploadEvents");
                writer.b("variables");
                String variablesJson = variables.a(scalarTypeAdapters);
                f_2 jsonWriter = (f_2) writer;
                // A null variables string takes the branch with the single l call. Otherwise the
                // serialized variables text is passed through jsonWriter.r after the p and n
                // calls.
                if (variablesJson == null) {
                    jsonWriter.l();
                } else {
                    jsonWriter.p();
                    jsonWriter.n();
                    jsonWriter.r.a(variablesJson);
                    jsonWriter.d[jsonWriter.a - 1]++;
                }
                writer.b("query");
                writer.c(c());
                writer.k();
            } catch (Throwable e) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            writer.close();
            // The buffer contents are returned only after the writer has closed normally.
            return buffer.f();
        } catch (Throwable thrown) {
            // Every throwable, checked or not, is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    public static final class Builder {
        public UploadEventsInput input;
    }

    public static final class Variables extends l_2.b {
        public final UploadEventsInput input;
        /**
         * This insertion-ordered map holds the single "input" entry. b() exposes it only as a
         * read-only view.
         */
        public final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        public Variables(UploadEventsInput input) {
            this.input = input;
            valueMap.put("input", input);
        }

        @Override
        public e.c.a.j.t.f_2 a() {
            return new e.c.a.j.t.f_2() {
                @Override
                public void a(e.c.a.j.t.g_2 writer) {
                    // The input is written under the "input" name through its own marshaller.
                    writer.a("input", input.a());
                }
            };
        }

        @Override
        public Map<String, Object> b() {
            return Collections.unmodifiableMap(valueMap);
        }
    }

    public static class Data implements l_2.a_2 {
        /**
         * The static block fills this one-entry table with the uploadEvents list field. That
         * field's "input" argument refers to the operation variable named input.
         */
        public static final p[] FIELDS = new p[1];

        public final List<UploadEvent> uploadEvents;

        /**
         * toString and hashCode are computed lazily and cached. A separate flag marks the hash as
         * computed, because 0 is a valid hash value.
         */
        public transient volatile String cachedToString;
        public transient volatile int cachedHashCode;
        public transient volatile boolean hashCodeComputed;

        public Data(List<UploadEvent> uploadEvents) {
            o.a(uploadEvents, "uploadEvents == null");
            this.uploadEvents = uploadEvents;
        }

        static {
            FIELDS[0] = p.g.b("uploadEvents", "uploadEvents", Collections.unmodifiableMap(new LinkedHashMap<String, Object>(1) {
                {
                    put("input", Collections.unmodifiableMap(new LinkedHashMap<String, Object>(2) {
                        {
                            put("kind", "Variable");
                            put("variableName", "input");
                        }
                    }));
                }
            }), false, Collections.emptyList());
        }

        public e.c.a.j.t.l_2 a() {
            return new e.c.a.j.t.l_2() {
                @Override
                public void a(n_2 writer) {
                    ((e.c.a.p.n.b) writer).a(FIELDS[0], uploadEvents, new n_2.a_2() {
                        // Each list element is written through its own marshaller, and a null
                        // element is written as null.
                        public void a(List items, n_2.b listItemWriter) {
                            for (Object item : items) {
                                UploadEvent it = (UploadEvent) item;
                                listItemWriter.a(it == null ? null : it.a());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                return this.uploadEvents.equals(that.uploadEvents);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is 1 multiplied by 1000003, then XORed with the list's hash. For example, a
            // list hash of 0 gives 1000003.
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= uploadEvents.hashCode();
                cachedHashCode = h;
                hashCodeComputed = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedToString == null) {
                cachedToString = MessageFormatter.newBuilder("Data{uploadEvents=").append(uploadEvents).append("}")
                        .toString();
            }
            return cachedToString;
        }

        public static final class DataMapper implements e.c.a.j.t.k_2 {
            public final UploadEvent.UploadEventMapper uploadEventMapper = new UploadEvent.UploadEventMapper();

            // Reads the uploadEvents list, mapping each item with the UploadEvent mapper
            @Override
            public Object a(e.c.a.j.t.m_2 responseReader) {
                int index = 0;
                p field = FIELDS[0];
                e.c.a.p.n.a_2 reader = (e.c.a.p.n.a_2) responseReader;
                List list = null;
                // When this check returns true, reading is skipped and Data receives a null list.
                if (!reader.b(field)) {
                    List rawList = (List) reader.d.a(reader.c, field);
                    reader.a(field, rawList);
                    reader.f.a(field, reader.b, rawList);
                    ArrayList items;
                    if (rawList == null) {
                        reader.f.a();
                        items = null;
                    } else {
                        items = new ArrayList<>(f0.a(rawList, 10));
                        for (Object item : rawList) {
                            int nextIndex = index + 1;
                            // index goes negative only if the int overflows after
                            // Integer.MAX_VALUE elements.
                            if (index < 0) {
                                f0.d();
                                throw null;
                            }
                            reader.f.a(index);
                            UploadEvent event;
                            // Null elements are kept as null entries, so each element keeps its
                            // position.
                            if (item == null) {
                                reader.f.a();
                                event = null;
                            } else {
                                reader.f.a(field, item);
                                e.c.a.p.n.a_2 itemReader = new e.c.a.p.n.a_2<>(reader.b, item, reader.d, reader.e_3,
                                        reader.f);
                                event = uploadEventMapper.a(itemReader);
                                reader.f.b(field, item);
                            }
                            reader.f.b(index);
                            items.add(event);
                            index = nextIndex;
                        }
                        reader.f.a(rawList);
                    }
                    reader.f.a(field, reader.b);
                    if (items != null) {
                        // The parsed list is wrapped read-only before it is stored.
                        list = Collections.unmodifiableList(items);
                    }
                }
                return new Data(list);
            }
        }
    }

    public static class UploadEvent {
        /**
         * Only queueMessageId passes true as the fourth argument. shouldRetry is read through the
         * separate p.g.a call.
         */
        public static final p[] FIELDS = new p[4];

        public final String typename;

        public final EventStatus status;

        public final String queueMessageId;

        public final boolean shouldRetry;

        public transient volatile String cachedToString;

        public transient volatile int cachedHashCode;

        public transient volatile boolean hashCodeComputed;

        /**
         * typename and status are checked for null, while queueMessageId is stored without a
         * check.
         */
        public UploadEvent(String typename, EventStatus status, String queueMessageId, boolean shouldRetry) {
            o.a(typename, "__typename == null");
            this.typename = typename;
            o.a(status, "status == null");
            this.status = status;
            this.queueMessageId = queueMessageId;
            this.shouldRetry = shouldRetry;
        }

        static {
            FIELDS[0] = p.a("__typename", "__typename", null, false, Collections.emptyList());
            FIELDS[1] = p.a("status", "status", null, false, Collections.emptyList());
            FIELDS[2] = p.a("queueMessageId", "queueMessageId", null, true, Collections.emptyList());
            FIELDS[3] = p.g.a("shouldRetry", "shouldRetry", null, false, Collections.emptyList());
        }

        public e.c.a.j.t.l_2 a() {
            return new e.c.a.j.t.l_2() {
                @Override
                public void a(n_2 writer) {
                    e.c.a.p.n.b responseWriter = (e.c.a.p.n.b) writer;
                    responseWriter.a(FIELDS[0], typename);
                    // The status is written as its raw string, which the mapper matches back to an
                    // enum value.
                    responseWriter.a(FIELDS[1], status.rawValue);
                    responseWriter.a(FIELDS[2], queueMessageId);
                    responseWriter.a(FIELDS[3], Boolean.valueOf(shouldRetry));
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof UploadEvent) {
                UploadEvent that = (UploadEvent) o;
                // queueMessageId is compared null-safely: two null ids count as equal.
                return this.typename.equals(that.typename)
                        && this.status.equals(that.status)
                        && ((this.queueMessageId == null) ? (that.queueMessageId == null)
                        : this.queueMessageId.equals(that.queueMessageId))
                        && this.shouldRetry == that.shouldRetry;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The same multiply-by-1000003-then-XOR step is chained over the four fields, and a
            // null queueMessageId adds 0.
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= status.hashCode();
                h *= 1000003;
                h ^= (queueMessageId == null) ? 0 : queueMessageId.hashCode();
                h *= 1000003;
                h ^= Boolean.valueOf(shouldRetry).hashCode();
                cachedHashCode = h;
                hashCodeComputed = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedToString == null) {
                cachedToString = MessageFormatter.newBuilder("UploadEvent{__typename=").append(typename)
                        .append(", status=").append(status)
                        .append(", queueMessageId=").append(queueMessageId)
                        .append(", shouldRetry=").append(shouldRetry)
                        .append("}").toString();
            }
            return cachedToString;
        }

        public static final class UploadEventMapper implements e.c.a.j.t.k_2<UploadEvent> {

            @Override
            public UploadEvent a(e.c.a.j.t.m_2 responseReader) {
                e.c.a.p.n.a_2 reader = (e.c.a.p.n.a_2) responseReader;
                final String typename = reader.a(FIELDS[0]);
                final String rawStatus = reader.a(FIELDS[1]);
                Boolean shouldRetry = null;
                // A null raw status leaves status null. For a non-null value, values() is searched
                // in order and the first matching rawValue wins.
                EventStatus status;
                if (rawStatus != null) {
                    // Unknown raw values map to $UNKNOWN
                    status = EventStatus.$UNKNOWN;
                    for (EventStatus value : EventStatus.values()) {
                        if (value.rawValue.equals(rawStatus)) {
                            status = value;
                            break;
                        }
                    }
                } else {
                    status = null;
                }
                final String queueMessageId = reader.a(FIELDS[2]);
                p field = FIELDS[3];
                // When the check returns true, shouldRetry stays null.
                if (!reader.b(field)) {
                    shouldRetry = (Boolean) reader.d.a(reader.c, field);
                    reader.a(field, shouldRetry);
                    reader.f.a(field, reader.b, shouldRetry);
                    j_2 delegate = reader.f;
                    // A null value goes to the delegate's no-argument call, and a non-null value
                    // is passed to it.
                    if (shouldRetry == null) {
                        delegate.a();
                    } else {
                        delegate.a(shouldRetry);
                    }
                    reader.f.a(field, reader.b);
                }
                boolean shouldRetryValue = shouldRetry;
                return new UploadEvent(typename, status, queueMessageId, shouldRetryValue);
            }
        }
    }
}
