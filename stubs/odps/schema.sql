-- Stand-in for the ODPS data warehouse tables the intersection service reads (an H2 database).
create table if not exists app_daily_stat (
    app_id bigint not null,
    day date not null,
    credits bigint,
    actual_price bigint,
    order_count bigint,
    order_count_by_create bigint,
    uv bigint,
    pv bigint
);

create table if not exists app_daily_report (
    app_id bigint not null,
    day date not null,
    new_user_num bigint,
    order_uv bigint,
    per_credits bigint
);
